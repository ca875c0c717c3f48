package com.wallet.ncent.mobile.recharge;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
