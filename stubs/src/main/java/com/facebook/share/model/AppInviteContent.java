// Stand-in for the Facebook SDK: the content of an app invite.
package com.facebook.share.model;

public class AppInviteContent {
    private AppInviteContent() {
    }

    public static class Builder {
        public Builder setApplinkUrl(String applinkUrl) {
            return this;
        }

        public AppInviteContent build() {
            return new AppInviteContent();
        }
    }
}
