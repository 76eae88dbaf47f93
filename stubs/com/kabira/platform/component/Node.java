// Stand-in for the node runtime's start (the runtime can't be had here): runs this JVM as the
// System::administration engine of the node named by the first argument, configures the local realm
// from a properties file (stubs/node.properties unless a second argument names another), starts the
// component and enables its authenticator, then runs the admin requests read from standard input,
// one a line, each in its own transaction, and stops the component at the end of input:
//   login USER PASSWORD TARGET COMMAND     a password login, then the permission to run the command
//   token USER PASSWORD SERVICE            a password login, then a token for the service (a node name)
//   tokenlogin TOKEN TARGET COMMAND        a token login, then the permission to run the command
package com.kabira.platform.component;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.Transaction;
import com.kabira.platform.switchadmin.Authenticator;
import com.kabira.platform.switchadmin.Const;
import com.tibco.ep.security.dtm.admin.ComponentNotifier;
import com.tibco.ep.security.dtm.realm.local.LocalRealm;
import com.tibco.ep.security.dtm.realm.local.LocalRealmConfig;
import com.tibco.ep.security.dtm.realm.local.PrincipalConfig;
import com.tibco.ep.security.dtm.token.TokenException;
import com.tibco.ep.security.dtm.token.TokenFactory;
import com.tibco.ep.security.realm.ShiroRealmRegistry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public final class Node
{
    private static Notifier notifier;

    public static void main(String[] args) throws IOException, InterruptedException
    {
        System.setProperty("com.kabira.platform.node.name", args[0]);
        System.setProperty("com.kabira.platform.engine.name", "System::administration");
        if (System.getProperty("com.kabira.platform.install.directory") == null)
        {
            System.setProperty("com.kabira.platform.install.directory", "target/nodes/" + args[0]);
        }
        Authenticator authenticator = start(configuration(args.length > 1 ? args[1] : "stubs/node.properties"));
        System.out.println("node " + args[0] + " started");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine())
        {
            String[] request = line.trim().split("\\s+");
            new Transaction("admin request")
            {
                @Override
                protected void run()
                {
                    System.out.println(handle(authenticator, request));
                }
            }.execute();
        }
        stop();
    }

    public static Properties configuration(String file) throws IOException
    {
        Properties config = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of(file)))
        {
            config.load(reader);
        }
        return config;
    }

    /**
     * Configures the node as the runtime does, starts the component, and enables its authenticator
     * once the node has its first key.
     */
    public static Authenticator start(Properties config) throws InterruptedException
    {
        ShiroRealmRegistry.getInstance().register(new LocalRealm(realmConfig(config)));
        for (String name : config.stringPropertyNames())
        {
            String[] role = name.split("\\.");
            if (role[0].equals("role"))
            {
                for (String resource : config.getProperty(name).split(","))
                {
                    ShiroRealmRegistry.getInstance().getRoleManager().addPrivilege(role[1], role[2], resource.trim());
                }
            }
        }
        // made once the node's system properties are set: the component reads them as it loads
        notifier = new ComponentNotifier();
        notifier.preConfigurationInitialize();
        notifier.postConfigurationInitialize();
        KeyQuery<Authenticator> keyQuery =
            new KeyManager<Authenticator>().createKeyQuery(Authenticator.class, Const.AuthenticatorKeyName());
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add(Const.AuthenticatorNameFieldName(), Const.AuthenticatorName());
        keyQuery.defineQuery(keyFieldValueList);
        Authenticator authenticator = keyQuery.getSingleResult(LockMode.NOLOCK);
        String nodeName = System.getProperty("com.kabira.platform.node.name");
        while (com.tibco.ep.security.dtm.token.KeyManager.getKeyManager(LockMode.NOLOCK)
            .getNodePublicKeys(nodeName).isEmpty())
        {
            Thread.sleep(50);
        }
        authenticator.enable();
        return authenticator;
    }

    public static void stop()
    {
        notifier.postConfigurationTerminate();
    }

    static String handle(Authenticator authenticator, String[] request)
    {
        String user;
        switch (request[0])
        {
            case "login":
            case "token":
                user = request[1];
                if (!authenticator.authenticate(user, request[2], "localhost"))
                {
                    return user + ": authenticated=false";
                }
                break;
            case "tokenlogin":
                if (!authenticator.authenticateToken(request[1], "localhost"))
                {
                    return "token: authenticated=false";
                }
                user = authenticator.getCurrentAuthenticatedPrincipal();
                break;
            default:
                return "unknown request " + request[0];
        }
        if (request[0].equals("token"))
        {
            try
            {
                return new TokenFactory(request[3]).createToken(user).externalize();
            }
            catch (TokenException e)
            {
                return user + ": " + e.getMessage();
            }
        }
        int target = request.length - 2;
        return user + ": authenticated=true permitted="
            + authenticator.isPermittedToExecute(user, request[target], request[target + 1]);
    }

    private static LocalRealmConfig realmConfig(Properties config)
    {
        List<PrincipalConfig> principals = new ArrayList<>();
        for (String name : config.stringPropertyNames())
        {
            String[] principal = name.split("\\.");
            if (principal[0].equals("principal") && principal[2].equals("password"))
            {
                principals.add(new PrincipalConfig()
                {
                    public String getName()
                    {
                        return principal[1];
                    }

                    public String getPassword()
                    {
                        return config.getProperty(name);
                    }

                    public String[] getRoles()
                    {
                        return config.getProperty("principal." + principal[1] + ".roles", "").split("\\s*,\\s*");
                    }

                    public long getPasswordExpirationPeriodMsecs()
                    {
                        return Long.parseLong(config.getProperty("principal." + principal[1] + ".expiryMsecs", "0"));
                    }
                });
            }
        }
        return new LocalRealmConfig()
        {
            public String getName()
            {
                return config.getProperty("realm.name", "default-realm");
            }

            public PrincipalConfig[] getInitialPrincipals()
            {
                return principals.toArray(new PrincipalConfig[0]);
            }

            public int getFailedLoginLockoutThreshold()
            {
                return Integer.parseInt(config.getProperty("lockout.threshold", "0"));
            }

            public int getFailedLoginLockoutDurationMinutes()
            {
                return Integer.parseInt(config.getProperty("lockout.durationMinutes", "0"));
            }
        };
    }
}
