/* Stand-in for the Criteo Publisher SDK's CriteoErrorCode (not served by the registry): the
   codes the stand-in answers with. */
package com.criteo.publisher;

public enum CriteoErrorCode {
    ERROR_CODE_INTERNAL_ERROR,
    ERROR_CODE_NETWORK_ERROR,
    ERROR_CODE_INVALID_REQUEST,
    ERROR_CODE_NO_FILL
}
