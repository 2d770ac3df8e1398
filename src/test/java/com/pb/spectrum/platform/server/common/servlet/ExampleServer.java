/*
 * Runs an embedded Jetty server whose every path needs FORM login, checked by a
 * `JettyLoginService` over a Spring in-memory user store loaded from a properties file. Requests
 * pass from Server to ContextHandler to SessionHandler to ConstraintSecurityHandler to an inner
 * handler. The inner handler serves the login form at /login, and for every other path prints the
 * servlet user, whether it holds ROLE_ADMIN, and the name in Spring's security context.
 */
package com.pb.spectrum.platform.server.common.servlet;

import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.authentication.FormAuthenticator;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.util.security.Constraint;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;

/**
 * Example host: runs {@link JettyLoginService} behind FORM login in an embedded Jetty.
 * Arguments: PORT USERS_FILE.
 */
public class ExampleServer {

    /**
     * The login service over a Spring manager that keeps credentials, for validate.
     */
    public static JettyLoginService loginService(Properties users) {
        DaoAuthenticationProvider provider = new DaoAuthenticationProvider();
        provider.setUserDetailsService(new InMemoryUserDetailsManager(users));
        ProviderManager manager = new ProviderManager(provider);
        // Keeps the password inside the returned Authentication; the test shows validate fails
        // once the credentials are erased, so without this a cached login could not be re-checked.
        manager.setEraseCredentialsAfterAuthentication(false);
        JettyLoginService service = new JettyLoginService();
        service.setName("example");
        service.setAuthenticationManager(manager);
        return service;
    }

    public static void main(String[] args) throws Exception {
        Properties users = new Properties();
        // Each entry is parsed by InMemoryUserDetailsManager as name=password,ROLE,..., for
        // example ann={noop}secret,ROLE_USER,ROLE_ADMIN.
        users.load(new FileReader(args[1]));
        // Users need ROLE_USER to pass; authenticated but lacking it gets a 403.
        Constraint constraint = new Constraint(Constraint.__FORM_AUTH, "ROLE_USER");
        constraint.setAuthenticate(true);
        ConstraintMapping mapping = new ConstraintMapping();
        mapping.setPathSpec("/*");
        mapping.setConstraint(constraint);
        ConstraintSecurityHandler security = new ConstraintSecurityHandler();
        security.addConstraintMapping(mapping);
        // Login page and error page are both /login, so a failed attempt shows the form again;
        // false means the authenticator redirects rather than dispatching.
        security.setAuthenticator(new FormAuthenticator("/login", "/login", false));
        security.setLoginService(loginService(users));
        security.setHandler(new AbstractHandler() {
            @Override
            public void handle(String target, Request base, HttpServletRequest request, HttpServletResponse response)
                    throws IOException, ServletException {
                // Marks every request handled here, so no later handler writes to the response.
                base.setHandled(true);
                // FormAuthenticator lets its login page through unauthenticated; the form posts
                // j_username and j_password to j_security_check, which the authenticator
                // intercepts.
                if (target.equals("/login")) {
                    response.setContentType("text/html");
                    response.getWriter().println("<form method=post action=j_security_check><input name=j_username>"
                            + "<input name=j_password type=password><input type=submit></form>");
                    return;
                }
                // No return after logout, so the response then shows the state logout left behind.
                if (target.equals("/logout"))
                    request.logout();
                // Read separately to show whether the login service put the user into Spring's
                // context as well as Jetty's.
                Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
                response.getWriter().println("user=" + request.getRemoteUser() + " admin=" + request.isUserInRole("ROLE_ADMIN")
                        + " context=" + (authentication == null ? null : authentication.getName()));
            }
        });
        // FORM authentication keeps the logged-in identity in the HTTP session, so sessions must
        // wrap the security handler.
        SessionHandler sessions = new SessionHandler();
        sessions.setHandler(security);
        ContextHandler context = new ContextHandler("/");
        context.setHandler(sessions);
        Server server = new Server(Integer.parseInt(args[0]));
        server.setHandler(context);
        server.start();
        // Blocks the main thread until the server stops.
        server.join();
    }
}
