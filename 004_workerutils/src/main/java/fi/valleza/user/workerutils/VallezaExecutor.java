/*
 * Runs one batch of serialized tasks. It reads a start index, another int and a list of Callable
 * objects from peachinputdata.dat in the working directory, calls each Callable in list order, and
 * writes the start index and then the list of return values to the given output file.
 */
package fi.valleza.user.workerutils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

public class VallezaExecutor {
    public void run(int jobidx, String outputfile) throws Exception {
        String inputfile="peachinputdata.dat";
        FileInputStream fis = new FileInputStream(inputfile);
        ObjectInputStream ois = new ObjectInputStream(fis);
        int startIndex = ois.readInt();
        // The second int is read so that the stream is positioned at the list that follows.
        ois.readInt();
        List<Callable> callables = (List<Callable>)ois.readObject();
        ois.close();
        fis.close();

        List<Object> results = new Vector<Object>();

        // A Callable that throws stops the batch, and no output file is written.
        for(Callable callable : callables) {
            results.add(callable.call());
        }

        FileOutputStream fos = new FileOutputStream(outputfile);
        ObjectOutputStream oos = new ObjectOutputStream(fos);
        oos.writeInt(startIndex);
        oos.writeObject(results);
        oos.close();
        fos.close();
    }

    public static void main(String[] args) {
        VallezaExecutor executor = new VallezaExecutor();
        try {
            int jobidx = Integer.parseInt(args[0]);
            String outputfile = args[1];
            executor.run(jobidx, outputfile);
        } catch (Exception e) {
            System.err.println(e);
            e.printStackTrace();
            // Any exception, including missing or non-numeric arguments or a failing Callable,
            // ends the process with status 1.
            System.exit(1);
        }
    }
}
