package com.ixsavio.mail.config.client.v2.model;

/**
 * The sending accounts of a client; every value needs credentials in both ESP configs.
 */
public enum SenderId {
    /**
     * EmailRequest starts with this value unless a caller sets another.
     */
    DEFAULT
}
