package com.alvinor.gaia.android.library;

public final class R {}
