/*
 * Declares callbacks through which a caller hands ready-built Facebook video or photo share
 * content to an implementer.
 */
package com.calvavik.utils.sharelisteners;

import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideoContent;

public interface IShareListener {
    public void shareVideoOnFacebook(ShareVideoContent shareVideoContent);
    public void shareImageOnFacebook(SharePhotoContent sharePhotoContent);
}
