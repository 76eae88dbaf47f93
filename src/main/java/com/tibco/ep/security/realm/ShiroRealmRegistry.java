package com.tibco.ep.security.realm;

import com.tibco.ep.security.dtm.admin.DTMAdminAuthenticator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.shiro.realm.AuthorizingRealm;

/**
 * The node's Shiro realms by name, and the roles' privileges that give the realms' principals their
 * permissions.
 */
public final class ShiroRealmRegistry
{
    private static final ShiroRealmRegistry INSTANCE = new ShiroRealmRegistry();

    private final Map<String, AuthorizingRealm> realms = new ConcurrentHashMap<>();
    private final RoleManager roleManager = new RoleManager();

    public static ShiroRealmRegistry getInstance()
    {
        return INSTANCE;
    }

    /**
     * Registers a realm under its name, in place of any realm of that name. The realm's roles get
     * their permissions from the role manager.
     * @param realm the realm
     */
    public void register(AuthorizingRealm realm)
    {
        realm.setRolePermissionResolver(role -> roleManager.getPermissions(role).stream()
            .map(realm.getPermissionResolver()::resolvePermission).collect(Collectors.toList()));
        realms.put(realm.getName(), realm);
    }

    /**
     * @param name the realm name
     * @return the realm of that name, or null
     */
    public AuthorizingRealm getRealm(String name)
    {
        return realms.get(name);
    }

    public RoleManager getRoleManager()
    {
        return roleManager;
    }

    /**
     * The privileges each role holds on each resource.
     */
    public static final class RoleManager
    {
        private static final String ADMIN_RUN_COMMAND_PRIVILEGE = "AdminRunCommand";

        // role, then privilege, then resources
        private final Map<String, Map<String, Set<String>>> privileges = new HashMap<>();

        public synchronized void addPrivilege(String role, String privilege, String resource)
        {
            privileges.computeIfAbsent(role, r -> new HashMap<>())
                .computeIfAbsent(privilege, p -> new HashSet<>()).add(resource);
        }

        /**
         * @param resource the resource
         * @param privilege the privilege
         * @return {@code true} if some role holds the privilege on the resource
         */
        public synchronized boolean roleHasPrivilegeAndResource(String resource, String privilege)
        {
            return privileges.values().stream()
                .anyMatch(held -> held.getOrDefault(privilege, Set.of()).contains(resource));
        }

        /**
         * @param role the role
         * @return the Shiro permissions of the role: the AdminRunCommand privilege on resource R
         * permits {@value DTMAdminAuthenticator#ADMIN_EXECUTE_SHIRO_PERMISSION}:R
         */
        public synchronized Collection<String> getPermissions(String role)
        {
            List<String> permissions = new ArrayList<>();
            for (String resource : privileges.getOrDefault(role, Map.of())
                .getOrDefault(ADMIN_RUN_COMMAND_PRIVILEGE, Set.of()))
            {
                permissions.add(DTMAdminAuthenticator.ADMIN_EXECUTE_SHIRO_PERMISSION + ":" + resource);
            }
            return permissions;
        }
    }
}
