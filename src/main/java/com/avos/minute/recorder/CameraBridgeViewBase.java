/*
 * Declares an empty public class with no fields or methods.
 */
package com.avos.minute.recorder;

public class CameraBridgeViewBase {}
