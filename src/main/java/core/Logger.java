/*
 * Writes one line per call, made of a millisecond timestamp, a tag and the message, both to
 * standard output and appended to plotter.log in the working directory; logIt is static and keeps
 * no state between calls.
 */
package core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class Logger {
        
    static public void logIt(String tag, String msg) {
        
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss.SSS"); 
        
        LocalDateTime localDateTime = LocalDateTime.now();  
        String formattedDate = formatter.format(localDateTime);  
        
        // A null or empty message is replaced, so every written line still ends with some text.
        if(msg == null || msg.length() == 0)
            msg = "no message...";
        
        if(tag != null && tag.length() > 0)
            tag = "Logger [ ChiaPlotter  @ " + tag + " ]";
        else
            tag = "Logger [ ChiaPlotter ]";
        
        String toWrite = formattedDate + " " + tag + " " + msg;
        
        System.out.println(toWrite);

        
        try {
            
            // CREATE with APPEND makes the first call create the file and later calls add to it;
            // an IOException only prints a stack trace and is not passed on to the caller.
            Files.write(Paths.get("plotter.log"), (toWrite + System.lineSeparator()).getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            
        } catch (IOException ex) {
            
            ex.printStackTrace();
            
        }
                        
        
    }

}
