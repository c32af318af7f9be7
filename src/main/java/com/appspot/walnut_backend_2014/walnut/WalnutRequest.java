/*
 * Gives every typed Walnut request one base class that forwards the client, HTTP method, URI
 * template, body and response class unchanged to the Google JSON client request.
 */
package com.appspot.walnut_backend_2014.walnut;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;

/**
 * The base of every Walnut request: a JSON request sent through the Walnut client to its root URL
 * and service path, with the given HTTP method, path below the service path, body and response type.
 *
 * @param <T> the type the response body is parsed into
 */
public abstract class WalnutRequest<T> extends AbstractGoogleJsonClientRequest<T> {

  /**
   * Adds no behaviour of its own beyond that forwarding.
   */
  public WalnutRequest(Walnut client, String method, String uriTemplate, Object content, Class<T> responseClass) {
    super(client, method, uriTemplate, content, responseClass);
  }
}
