package com.calvavik.utils.photochooser.interfaces;

/**
 * Interface through which the user can choose to either
 * <ul>
 *     <li>Take a photo using a Camera App</li>
 *     <li>Choose from gallery</li>
 * </ul>
 */
public interface IPhotoChooserActions {
    /**
     * Callback to indicate that the user has chosen to take a photo using a camera app
     */
    public void onTakePhoto();

    /**
     * Callback to indicate that the user has chosen to choose a photo from the gallery
     */
    public void onChooseFromGallery();
}
