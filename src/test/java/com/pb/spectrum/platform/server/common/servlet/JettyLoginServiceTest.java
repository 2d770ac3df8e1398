/*
 * Unit tests for `JettyLoginService` as built by `ExampleServer.loginService`, with one user
 * holding two roles. They check that login fills Spring's security context and rejects a wrong
 * password, that validate re-authenticates from the credentials kept in the principal, and that
 * logout clears the context. The last test starts a Jetty server to check that the security
 * handler picks up the service by realm name.
 */
package com.pb.spectrum.platform.server.common.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import javax.security.auth.Subject;

import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.DefaultUserIdentity;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.UserIdentity;
import org.junit.Before;
import org.junit.Test;
import org.springframework.security.core.CredentialsContainer;
import org.springframework.security.core.context.SecurityContextHolder;

public class JettyLoginServiceTest {
    private JettyLoginService service;

    @Before
    public void setUp() {
        Properties users = new Properties();
        // The {noop} prefix makes Spring compare the password as plain text; the roles follow the
        // password.
        users.setProperty("ann", "{noop}secret,ROLE_USER,ROLE_ADMIN");
        service = ExampleServer.loginService(users);
    }

    @Test
    public void loginGivesRolesAndContextOrNullForWrongPassword() {
        UserIdentity identity = service.login("ann", "secret", null);
        assertEquals("ann", identity.getUserPrincipal().getName());
        assertTrue(identity.isUserInRole("ROLE_ADMIN", null));
        // The principal Jetty sees is the very Authentication object stored in Spring's context.
        assertSame(identity.getUserPrincipal(), SecurityContextHolder.getContext().getAuthentication());
        assertNull(service.login("ann", "wrong", null));
    }

    @Test
    public void validateReauthenticatesCachedUser() {
        UserIdentity identity = service.login("ann", "secret", null);
        // Emptied first so the next assertion proves validate itself restored the context.
        SecurityContextHolder.clearContext();
        assertTrue(service.validate(identity));
        assertEquals("ann", SecurityContextHolder.getContext().getAuthentication().getName());
        ((CredentialsContainer) identity.getUserPrincipal()).eraseCredentials();
        assertFalse(service.validate(identity));
    }

    @Test(expected = UnsupportedOperationException.class)
    public void validateRefusesPrincipalThatIsNotSpringAuthentication() {
        // The principal here is a plain lambda Principal, not a Spring Authentication.
        service.validate(new DefaultUserIdentity(new Subject(), () -> "ann", new String[0]));
    }

    @Test
    public void logoutClearsContext() {
        service.logout(service.login("ann", "secret", null));
        assertNull(SecurityContextHolder.getContext().getAuthentication());
    }

    @Test
    public void jettyFindsServiceByNameAndGivesItIdentityService() throws Exception {
        Server server = new Server();
        // Registered only as a server bean; the handler is given no login service and finds this
        // one because its realm name matches the service name "example".
        server.addBean(service);
        ConstraintSecurityHandler security = new ConstraintSecurityHandler();
        security.setRealmName("example");
        security.setAuthMethod("BASIC");
        server.setHandler(security);
        server.start();
        assertSame(service, security.getLoginService());
        assertSame(security.getIdentityService(), service.getIdentityService());
        server.stop();
    }
}
