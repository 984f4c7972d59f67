// Stand-in for the OneStore (SK Planet) billing SDK's response object: the fields the project reads.
package com.skplanet.dodo.pdu;

import java.util.List;

public class Response {
    public String api_version;
    public String identifier;
    public String method;
    public Result result;

    public static class Result {
        public String code;
        public String message;
        public String txid;
        public String receipt;
        public int count;
        public List<Product> product;
    }

    public static class Product {
        public String id;
        public String name;
        public double price;
    }
}
