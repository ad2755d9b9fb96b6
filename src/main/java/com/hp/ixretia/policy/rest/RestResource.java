package com.hp.ixretia.policy.rest;

/**
 * A link and the resource that it points to.
 */
public class RestResource<T> {

    private final String href;
    private final T resource;

    public RestResource(String href, T resource) {
        this.href = href;
        this.resource = resource;
    }

    public String getHref() {
        return href;
    }

    public T getResource() {
        return resource;
    }
}
