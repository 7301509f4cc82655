package fi.valleza.user.workerutils;

/**
 *
 * Simple test application for the Valleza Interconnection API
 *
 * @see VallezaConn
 *
 */
public class ICTest {

    protected ICTest() {
    }

    public static void main(String[] args) {
        VallezaConn conn = new VallezaConn();
        conn.initInterconnection(-1);
    }

}
