/*
 * Declares a getter returning an I7C_mainV2 and a no-argument onBackPressed method.
 */
package app.briratec.v2.interfaces;

import app.briratec.I7C_mainV2;

public interface MainClassMethods {
    public I7C_mainV2 getMainClass();

    public void onBackPressed();
}
