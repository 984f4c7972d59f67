package com.galvivo.impl.push;

/**
 * Push services other than GCM whose registration ids PushManager can take.
 */
public class ThirdPartyPush
{
    public enum Type
    {
        AMAZON,
        JPUSH
    }
}
