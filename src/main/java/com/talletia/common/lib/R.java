package com.talletia.common.lib;

public final class R {
}
