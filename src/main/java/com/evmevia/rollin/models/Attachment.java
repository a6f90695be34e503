package com.evmevia.rollin.models;

/**
 * Gson model of a stored file (profile photo, vehicle photo or document). A local file that is
 * not uploaded yet has id "0" and its content Uri in uri.
 */
public class Attachment {

    public String id;
    /**
     * Local content Uri as a string. Never sent by the server.
     */
    public String uri;
    /**
     * Document kind (driver_license, property_card, soat_card, mecanica) or photo slot name.
     */
    public String type;
    /**
     * Expiration date of a document, "yyyy-MM-dd". Null or empty when not set.
     */
    public String expiration;

    public Attachment() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Attachment that = (Attachment) o;

        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (uri != null ? !uri.equals(that.uri) : that.uri != null) return false;
        if (type != null ? !type.equals(that.type) : that.type != null) return false;
        return expiration != null ? expiration.equals(that.expiration) : that.expiration == null;
    }

    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (uri != null ? uri.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (expiration != null ? expiration.hashCode() : 0);
        return result;
    }
}
