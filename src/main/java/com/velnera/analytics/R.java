package com.velnera.analytics;

public final class R {

	private R() {}

}
