/*
 * Stand-in for the organisation's LDAP directory that the collection-mapping page looks users up in
 * (cm.unsecured-ldap.*). Not written here: it starts UnboundID's in-memory
 * directory server (com.unboundid:unboundid-ldapsdk) on 127.0.0.1 with the base dc=example,dc=org,
 * loads an LDIF file into it and allows anonymous searches, as the add-on's LDAPConnection makes them.
 * Run: java -cp <unboundid-ldapsdk jar> stubs/src/main/java/stubs/LdapDirectoryStub.java <port> <ldif>
 * In-process: LdapDirectoryStub.start(0, ldif) (0 = a free port), getListenPort(), shutDown(true).
 */
package stubs;

import java.net.InetAddress;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

public class LdapDirectoryStub {

    /** Starts the directory on 127.0.0.1 with the entries of the LDIF file; port 0 picks a free port. */
    public static InMemoryDirectoryServer start(int port, String ldif) throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=org");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
                InetAddress.getByName("127.0.0.1"), port, null));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.importFromLDIF(true, ldif);
        server.startListening();
        return server;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: LdapDirectoryStub <port> <ldif file>");
            System.exit(1);
        }
        InMemoryDirectoryServer server = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("LDAP directory at ldap://127.0.0.1:" + server.getListenPort() + " (Ctrl-C stops it)");
    }
}
