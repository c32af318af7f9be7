/*
 * Wraps the drawdowns JSON array as a list of ApiPrimeMDrawDown. The field has no annotation, so
 * under Gson's default naming the key is the field name. toString prints each entry through
 * ApiPrimeMDrawDown.toString.
 */
package com.evdevio.walnut.app.apimodels;

import java.util.List;

public final class ApiPrimeMDrawDowns {
    private List<ApiPrimeMDrawDown> drawdowns;

    public List<ApiPrimeMDrawDown> getDrawdowns() {
        return drawdowns;
    }

    public ApiPrimeMDrawDowns setDrawdowns(List<ApiPrimeMDrawDown> drawdowns) {
        this.drawdowns = drawdowns;
        return this;
    }

    @Override
    public String toString() {
        return "ApiPrimeMDrawDowns{" +
                "drawdowns=" + drawdowns +
                '}';
    }
}
