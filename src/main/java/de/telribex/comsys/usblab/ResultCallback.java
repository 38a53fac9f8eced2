/*
 * Serializable callback pair that reports a selected file name or an error message.
 */
package de.telribex.comsys.usblab;

import java.io.Serializable;

public interface ResultCallback extends Serializable {
    void onResultOk(String selectedFile);
    void onResultFail(String errorMessage);
}
