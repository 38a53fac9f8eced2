/*
 * Reports progress as an operation index out of a length, then a final success flag.
 */
package de.telribex.comsys.usblab.device;

import java.io.Serializable;

public interface ProgressCallbackInterface extends Serializable {

    void updateProgress(int operationIndex, int operationLength);

    void finish(boolean success);
}
