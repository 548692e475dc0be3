package com.obronex.mobile;

import java.util.Objects;

public final /* synthetic */ class BrandMeisterClient$Group$$ExternalSyntheticRecord0 {
    public static /* synthetic */ int m(int i, Object obj) {
        // Combines the int and object hashes. For example, 5 and null give 5 * 31 + 0 = 155.
        return (Integer.hashCode(i) * 31) + Objects.hashCode(obj);
    }
}
