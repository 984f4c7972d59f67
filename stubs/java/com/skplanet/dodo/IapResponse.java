// Stand-in for the OneStore (SK Planet) billing SDK's response wrapper.
package com.skplanet.dodo;

public class IapResponse {
    private final String content;

    public IapResponse(String content) {
        this.content = content;
    }

    public String getContentToString() {
        return content;
    }
}
