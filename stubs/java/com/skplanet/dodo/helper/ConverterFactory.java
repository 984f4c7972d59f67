// Stand-in for the OneStore (SK Planet) billing SDK's converter factory.
package com.skplanet.dodo.helper;

public class ConverterFactory {
    private static final Converter converter = new Converter();

    public static Converter getConverter() {
        return converter;
    }
}
