/*
 * Declares one callback, onAdPublished, which receives the ad's id as a String.
 */
package app.briratec.v2.interfaces;

public interface AdEventsHandler {

    void onAdPublished(String adId);
}
