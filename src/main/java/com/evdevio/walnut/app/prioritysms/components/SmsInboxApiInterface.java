/*
 * Retrofit interface that fetches a WordsList from a URL given in full at call time through @Url.
 */
package com.evdevio.walnut.app.prioritysms.components;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

public interface SmsInboxApiInterface {
    @GET
    Call<WordsList> getWordsList(@Url String notSpam);
}
