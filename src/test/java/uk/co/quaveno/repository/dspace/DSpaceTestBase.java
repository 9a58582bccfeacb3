package uk.co.quaveno.repository.dspace;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.dspace.content.Collection;
import org.dspace.content.Community;
import org.dspace.core.ConfigurationManager;
import org.dspace.core.Context;
import org.dspace.eperson.EPerson;
import org.dspace.eperson.Group;
import org.dspace.servicemanager.DSpaceKernelImpl;
import org.dspace.servicemanager.DSpaceKernelInit;
import org.junit.BeforeClass;

/**
 * Base of the tests that run against the real DSpace on the test database (the home in
 * target/dspace-test): the first test of a run empties that database, starts the kernel, lets
 * Flyway build the schema and creates a community, a collection and the publications user.
 */
public abstract class DSpaceTestBase {

    /**
     * Static, so within one JVM the database is wiped and set up only once, however many test
     * classes extend this.
     */
    private static boolean started;

    protected static Collection collection;

    @BeforeClass
    public static void startDSpace() throws Exception {
        if (started) {
            return;
        }
        Connection conn = DriverManager.getConnection(ConfigurationManager.getProperty("db.url"),
                ConfigurationManager.getProperty("db.username"), ConfigurationManager.getProperty("db.password"));
        try {
            Statement st = conn.createStatement();
            // CASCADE drops every table and sequence, so the kernel starts on an empty schema.
            st.execute("DROP SCHEMA public CASCADE");
            st.execute("CREATE SCHEMA public");
        } finally {
            conn.close();
        }
        // The kernel may already be running in this JVM; starting it twice is avoided.
        DSpaceKernelImpl kernel = DSpaceKernelInit.getKernel(null);
        if (!kernel.isRunning()) {
            kernel.start(ConfigurationManager.getProperty("dspace.dir"));
        }

        Context context = new Context();
        // Needed to create the user, join it to the admin group and create a community with no one
        // logged in.
        context.turnOffAuthorisationSystem();
        EPerson user = EPerson.create(context);
        user.setEmail(ConfigurationManager.getProperty("publications.username"));
        user.setFirstName("Publications");
        user.setLastName("User");
        user.setCanLogIn(true);
        user.update();
        Group admins = Group.find(context, Group.ADMIN_ID);
        admins.addMember(user);
        admins.update();
        Community community = Community.create(null, context);
        community.setMetadata("name", "Test community");
        community.update();
        collection = community.createCollection();
        collection.setMetadata("name", "Test collection");
        collection.update();
        context.complete();
        // Set only after the commit, so a failed set-up is tried again by the next class.
        started = true;
    }

    /**
     * Changes a dspace.cfg setting for this test run (null removes it); DSpace reads its settings
     * from one Properties object that it has no setter for.
     */
    protected static void setConfig(String key, String value) throws Exception {
        // getMutableProperties is not public, hence reflection and setAccessible.
        java.lang.reflect.Method m = ConfigurationManager.class.getDeclaredMethod("getMutableProperties");
        m.setAccessible(true);
        java.util.Properties props = (java.util.Properties) m.invoke(null);
        if (value == null) {
            props.remove(key);
        } else {
            props.setProperty(key, value);
        }
    }

    /**
     * @return a session acting as the publications user, as the servlets open it
     */
    protected static DSpaceSession openSession() throws Exception {
        // Each caller must complete or abort the session it gets.
        return DSpaceSessionManager.createDSpaceSession();
    }
}
