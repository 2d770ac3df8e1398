/*
 * Adapts a Spring Security AuthenticationManager to Jetty's LoginService contract. login wraps the
 * username and credentials in a token, passes it to the manager, stores the resulting
 * Authentication in the current thread's SecurityContextHolder, and returns a DefaultUserIdentity
 * whose roles are the granted authority strings. validate sends the stored principal back through
 * the manager, and logout clears the thread's security context. setAuthenticationManager must be
 * called before login or validate.
 */
package com.pb.spectrum.platform.server.common.servlet;

import java.security.Principal;
import java.util.Collection;

import javax.security.auth.Subject;
import javax.servlet.ServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jetty.security.DefaultUserIdentity;
import org.eclipse.jetty.security.IdentityService;
import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.UserIdentity;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.context.SecurityContextImpl;

public class JettyLoginService implements LoginService {
    private final static Log log = LogFactory.getLog(JettyLoginService.class);

    private String name;
    private String superuserPrivilege = "superuser";
    private AuthenticationManager authenticationManager;
    /**
     * Set by Jetty through setIdentityService; login builds its DefaultUserIdentity directly
     * rather than through this service.
     */
    private IdentityService identityService;

    public void setName(String name) {
        this.name = name;
    }

    public void setSuperuserPrivilege(String value) {
        superuserPrivilege = value;
    }

    public void setAuthenticationManager(AuthenticationManager authenticationManager) {
        this.authenticationManager = authenticationManager;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UserIdentity login(final String username, final Object credentials, ServletRequest req) {
        // A null result from authenticate means the login failed, and login then returns null as
        // well.
        final Principal principal = authenticate(username, credentials, null);
        DefaultUserIdentity userIdentity = null;
        if (principal != null) {
            // The principal here is the Authentication returned by the manager, so its authorities
            // become the Jetty roles.
            userIdentity = new DefaultUserIdentity(new Subject(), principal, getRoles(principal));
        }
        return userIdentity;
    }

    /**
     * Copies each authority string in iteration order, so authorities ROLE_ADMIN and ROLE_USER
     * become {"ROLE_ADMIN", "ROLE_USER"}. A null authority collection gives null rather than an
     * empty array.
     */
    private String[] getRoles(Principal user) {
        String[] result = null;
        Collection<GrantedAuthority> authorities = ((UsernamePasswordAuthenticationToken) user).getAuthorities();

        if (authorities != null) {
            result = new String[authorities.size()];
            int i = 0;
            for (GrantedAuthority authority : authorities) {
                result[i++] = authority.getAuthority();
            }
        }
        return result;
    }

    @Override
    public boolean validate(UserIdentity userIdentity) {
        // Succeeds only if the stored principal is an Authentication that the manager accepts
        // again.
        return reauthenticate(userIdentity.getUserPrincipal());
    }

    public IdentityService getIdentityService() {
        return identityService;
    }

    @Override
    public void setIdentityService(IdentityService identityService) {
        this.identityService = identityService;
    }

    @Override
    public void logout(UserIdentity userIdentity) {
        // Only the calling thread's context is cleared, and the given identity is not consulted.
        SecurityContextHolder.clearContext();
    }

    /**
     * Authenticates the user against the configured authentication manager and stores the result in the
     * security context. Returns null if authentication fails.
     */
    public Principal authenticate(String username, Object credentials, Request request) {
        // These checks run only when assertions are enabled; otherwise null values go straight
        // into the token.
        assert username != null : "Username cannot be null";
        assert credentials != null : "Password cannot be null";

        // The two-argument constructor creates a token that is not yet authenticated, so the
        // manager has to decide.
        UsernamePasswordAuthenticationToken token =
                new UsernamePasswordAuthenticationToken( username, credentials);

        try {
            if (log.isDebugEnabled())
                log.debug("Authenticating " + username);
            Authentication result = authenticationManager.authenticate(token);
            // The result is stored before returning so that later code on the same thread sees the
            // logged-in user.
            updateAuthentication(result);
            return result;
        } catch (AuthenticationException e) {
            if (log.isDebugEnabled())
                log.error("Unable to authenticate: " + username, e);
        }
        return null;

    }

    public boolean reauthenticate(Principal user) {
        if (user instanceof Authentication) {
            try {
                Authentication authentication = authenticationManager.authenticate((Authentication) user);
                updateAuthentication(authentication);
                // If the manager returns null, the context's authentication is also set to null
                // and validation fails.
                return authentication != null;
            } catch (AuthenticationException e) {
                return false;
            }
        }

        // Principals that are not Authentication instances cannot be passed back to the manager.
        throw new UnsupportedOperationException("Unsupported user type: " + user);
    }

    private void updateAuthentication(Authentication authentication) {
        SecurityContext context = SecurityContextHolder.getContext();
        // If the holder returns no context, an empty one is created and installed so the
        // authentication still has somewhere to go.
        if (context == null) {
            context = new SecurityContextImpl();
            SecurityContextHolder.setContext(context);
        }

        context.setAuthentication(authentication);
    }

}
