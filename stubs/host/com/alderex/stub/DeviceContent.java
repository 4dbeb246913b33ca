/*
 * Makes URL.getContent() give the connection's input stream for every content type, through a
 * factory the JDK lets a JVM set only once.
 */
package com.alderex.stub;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;

/**
 * Stand-in for the device's URL content handling: on a device URL.getContent() gives the
 * response stream, which PushBroadcastReceiver decodes as the sender's picture; the JVM's own
 * handlers give an image source instead. Installed once per JVM by the host code that starts the
 * app (AppHost and the job tests).
 */
public final class DeviceContent {

    private DeviceContent() {
    }

    public static void install() {
        try {
            URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
                @Override public Object getContent(URLConnection c) throws IOException { return c.getInputStream(); }
            });
        } catch (Error alreadySetInThisJvm) {
            // Each Robolectric sandbox loads this class anew; the JVM keeps the first factory.
        }
    }
}
