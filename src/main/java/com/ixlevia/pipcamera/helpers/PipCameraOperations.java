/*
 * Declares an empty subclass of OperationsManager that inherits all of its behaviour unchanged.
 */
package com.ixlevia.pipcamera.helpers;

import com.ixlevia.photostudio.utils.OperationsManager;

public class PipCameraOperations extends OperationsManager {

}
