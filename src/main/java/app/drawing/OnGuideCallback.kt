package app.drawing

/**
 * Guide hook of the street view; DrawingImgView keeps it but reports the guide rectangles
 * through OnDrawClickListener.onGuideRect.
 */
interface OnGuideCallback
