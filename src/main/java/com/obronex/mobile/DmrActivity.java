package com.obronex.mobile;

public final class DmrActivity extends UiActivity {
}
