// Stand-in for PictureMessage (com.huawei.agconnect.appmessaging.model): a picture message and the link it opens.
package com.huawei.agconnect.appmessaging.model;

public class PictureMessage extends AppMessage {

    public static class Picture {
        /**
         * Never set here, so getActionUrl gives null; a real message holds its link.
         */
        private String actionUrl;

        public String getActionUrl() {
            return actionUrl;
        }
    }

    private final Picture picture = new Picture();

    public Picture getPicture() {
        return picture;
    }
}
