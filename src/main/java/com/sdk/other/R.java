package com.sdk.other;

public final class R {
	private R() {}
}
