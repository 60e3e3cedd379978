/*
 * Holds a sign-in result as the provider's user id, token and SsoType; SsoType maps each provider
 * to a fixed number and back.
 */
package com.solnorel.longcube.auth;

public class GeneralAccessToken {
    public String mToken;
    public String mId;
    public SsoType mType;

    public GeneralAccessToken(String id, String token, SsoType type) {
        mId = id;
        mToken = token;
        mType = type;
    }

    @Override
    public String toString() {
        return "GeneralAccessToken[type:" + mType.getValue() + " " + mType.name() + " , mId:" + mId + ", mToken:" + mToken +
                "]";
    }

    public enum SsoType {
        LONGCUBE(1), FACEBOOK(2), GOOGLE(3), WECHAT(4), SINAWEIBO(5), QQ(6);

        private final int mValue;

        SsoType(int status) {
            mValue = status;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Linear search over the six values; an unmatched number, for example 9, falls back to
         * LONGCUBE.
         */
        public static SsoType getSsoTypeFromInt(int status) {
            for (SsoType ssoType : SsoType.values()) {
                if (status == ssoType.getValue()) {
                    return ssoType;
                }
            }

            return LONGCUBE;
        }
    }
}
