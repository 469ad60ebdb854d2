package com.ixnotec.callback;

/**
 * Resource reference interface
 */
public interface ResourceReference {
}
