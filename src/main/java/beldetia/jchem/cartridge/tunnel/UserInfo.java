package beldetia.jchem.cartridge.tunnel;

import java.io.Serializable;

/**
 * Identifies the database user on whose behalf a cartridge server call runs.
 * The server opens its JDBC connection back to the database with these credentials.
 */
public class UserInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * There are no setters, so both values stay as given to the constructor.
     */
    private String userName;
    private String password;

    /**
     * Neither value is checked; null is kept as given.
     */
    public UserInfo(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public String toString() {
        // The password is never printed.
        return "UserInfo[userName=" + userName + "]";
    }
}
