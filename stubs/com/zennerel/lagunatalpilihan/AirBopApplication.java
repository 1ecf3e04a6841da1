package com.zennerel.lagunatalpilihan;

import android.app.Application;

/**
 * Stand-in for the push-messaging library's base Application (there is no push service here): a
 * plain Application.
 */
public class AirBopApplication extends Application {
}
