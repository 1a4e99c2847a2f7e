package org.melvilia.stubs;

import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in for the sign-in service's /oauth/applyfortoken, which is not part of this project and
 * can't be had here. It only answers the interceptor's forward: 401 with the returnUri request
 * attribute, and signs nobody in. Compiled for the tests and the README's start command, never
 * packaged.
 */
@RestController
public class OauthStub {

    @RequestMapping("/oauth/applyfortoken")
    public ResponseEntity<Map<String, Object>> applyForToken(HttpServletRequest request) {
        return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                .body(Collections.singletonMap("returnUri", request.getAttribute("returnUri")));
    }
}
