import javax.security.auth.login.LoginContext;

/**
 * Logs in through the "Linux" entry of the JAAS login configuration,
 * prints the Subject, logs out and prints the Subject again.
 */
public class LinuxLogin {

    public static void main(String[] args) throws Exception {
        LoginContext context = new LoginContext("Linux");
        context.login();
        System.out.println("After login: " + context.getSubject());
        context.logout();
        System.out.println("After logout: " + context.getSubject());
    }
}
