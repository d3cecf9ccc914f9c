/*
 * Stand-in for CameraX's androidx.camera.core.UseCase (androidx.camera:camera-core, not served here):
 * the common type of Preview and ImageAnalysis that ProcessCameraProvider.bindToLifecycle takes.
 */
package androidx.camera.core

abstract class UseCase
