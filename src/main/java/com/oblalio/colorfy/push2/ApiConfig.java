package com.oblalio.colorfy.push2;

/**
 * Where the API server is and the consumer key and secret the app signs with. Endpoints are
 * baseUrl plus a suffix, so baseUrl has no trailing slash.
 */
public class ApiConfig {
    private final String baseUrl;
    private final String apiKey;
    private final String apiSecret;

    public ApiConfig(String baseUrl, String apiKey, String apiSecret) {
        this.baseUrl = baseUrl;
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getApiSecret() {
        return apiSecret;
    }
}
