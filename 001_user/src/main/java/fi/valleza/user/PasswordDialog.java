package fi.valleza.user;

/**
 * Implement this interface to use a pop-up window for entering a password.
 * 
 */
public interface PasswordDialog {
    
	/**
	 * @return the password entered by the user.
	 * 
	 */
	String getPassword(String examId, String ques);
}
