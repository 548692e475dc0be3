package com.obronex.mobile;

import java.util.Objects;

public final class GroupHash {
    public static int hash(int id, Object name) {
        // Combines the int and object hashes. For example, 5 and null give 5 * 31 + 0 = 155.
        return (Integer.hashCode(id) * 31) + Objects.hashCode(name);
    }
}
