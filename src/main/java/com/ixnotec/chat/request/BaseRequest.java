/*
 * Empty abstract supertype that the request classes and the engine extend.
 */
package com.ixnotec.chat.request;

public abstract class BaseRequest {
}
