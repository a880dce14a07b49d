package com.calvodex.aiagent.common.configuration.constants;

/**
 * AI vendors the product can use: the name stored with a configuration (VENDOR_NAME), which is
 * also the name the AI client connector knows the vendor by, and the name shown to users.
 */
public enum AIVendor {

    /**
     * The first name is what configurations store and the second is for display; getVendor accepts
     * either one, or the constant name.
     */
    OPENAI("openai", "OpenAI"),
    AZURE("azure", "Azure OpenAI"),
    ANTHROPIC("anthropic", "Anthropic"),
    COHERE("cohere", "Cohere"),
    GOOGLE_AI("google_ai", "Google AI"),
    ZIA("zia", "Zia");

    private final String vendorName;
    private final String vendorClientName;

    AIVendor(String vendorName, String vendorClientName) {
        this.vendorName = vendorName;
        this.vendorClientName = vendorClientName;
    }

    public String getVendorName() {
        return this.vendorName;
    }

    public String getVendorClientName() {
        return this.vendorClientName;
    }

    /** The vendor of a stored or given name (its name, client name or constant, ignoring case); null for none. */
    public static AIVendor getVendor(String name) {
        if (name == null) {
            return null;
        }
        // Surrounding whitespace is ignored, so " openai " finds OPENAI.
        String trimmed = name.trim();
        for (AIVendor vendor : values()) {
            // The first vendor in declaration order whose name, client name or constant matches is
            // returned.
            if (vendor.vendorName.equalsIgnoreCase(trimmed) || vendor.vendorClientName.equalsIgnoreCase(trimmed) || vendor.name().equalsIgnoreCase(trimmed)) {
                return vendor;
            }
        }
        return null;
    }
}
