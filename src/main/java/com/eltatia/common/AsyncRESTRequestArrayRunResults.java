/*
 * Callback receiving a whole batch of REST requests plus one overall success flag.
 */
package com.eltatia.common;

import java.util.ArrayList;

public interface AsyncRESTRequestArrayRunResults {
    void allRequestsFinished(ArrayList<MINRESTRequest> output, boolean successful);
}
