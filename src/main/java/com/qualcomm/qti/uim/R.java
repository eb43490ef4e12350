package com.qualcomm.qti.uim;

public final class R {}
