/*
 * Line-based client for the service's command port on the loopback interface. connect opens the
 * socket, discards the greeting line and sets a 45-second read timeout. A command is then written
 * as one line of space-separated, escaped tokens; the typed execute methods read one reply line,
 * strip the fixed prompt prefix and convert the rest. Every public execute method calls destroy in
 * a finally block, so an instance serves one command per connect. setReadTimeout must be called
 * between connect and that command.
 */
package io.miviVia.hyperSpace.gui;

import io.miviVia.cli.Token;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServerConnection {
    private static final Logger LOG= Logger.getLogger(ServerConnection.class.getSimpleName());
    /**
     * Reader, writer and socket are set only between a successful connect and the next destroy;
     * outside that span they are null.
     */
    private BufferedReader inputStreamReader;
    private PrintWriter printWriter;
    private Socket cliSocket;
    /**
     * Prompt that starts each reply line. Only its length is used, as the number of characters cut
     * from the front of a reply, here 12.
     */
    private static final String LEADER="HyperSpace> ";
    private static final int LEADER_LENGTH=LEADER.length();

    public boolean connect(){
        int baseCLIPort=42586;
        LOG.log(Level.FINE,"Attempting to connect to hyperSpace Service, baseCLIPort {0}",baseCLIPort);
        try {
            // Only the local machine is tried, on one fixed port; any failure here or in the
            // greeting read lands in the catch below.
            cliSocket = new Socket("127.0.0.1", baseCLIPort);
            LOG.log(Level.FINER,"Connected to HyperSpace on port {0}",baseCLIPort);
            inputStreamReader=new BufferedReader(new InputStreamReader(cliSocket.getInputStream()));
            //Discard the greeting line sent by the server
            inputStreamReader.readLine();
            // Autoflush is on, so each println in doExecuteCommandExpectVoid sends its line at
            // once without an explicit flush.
            printWriter = new PrintWriter(new OutputStreamWriter(cliSocket.getOutputStream()),true);
            cliSocket.setSoTimeout((int) TimeUnit.SECONDS.toMillis(45));
            return true;
        }
        catch (Exception ex){
            try {
                // Sleeps five seconds before returning false, so each failed call in ServerCommand
                // takes at least that long before its fallback value is used.
                TimeUnit.SECONDS.sleep(5);
            } catch (InterruptedException ignore) {
                //Ignore
            }
        }
        return false;
    }

    private String doExecuteCommandExpectResponse(String command, String... parameters) throws IOException {
        // Sends the command, then blocks on one readLine bounded by the socket read timeout. A
        // timeout yields null, while other IOExceptions propagate to the caller.
        doExecuteCommandExpectVoid(command,parameters);
        try {
            String result = inputStreamReader.readLine();
            LOG.log(Level.FINE,"Got back {0}",result);
            return result;
        }
        catch (SocketTimeoutException ignored){
            LOG.log(Level.WARNING,"Got a socket read timeout");
            return null;
        }
    }

    public void setReadTimeout(long time, TimeUnit timeUnit) {
        try {
            LOG.log(Level.FINE,"Setting read timeout to {0} ms",timeUnit.toMillis(time));
            // Socket.setSoTimeout takes an int of milliseconds, hence the cast. Before connect,
            // cliSocket is null and the resulting exception is only logged.
            cliSocket.setSoTimeout((int)timeUnit.toMillis(time));
        }
        catch (Exception ex){
            LOG.log(Level.WARNING,"Failed to set read timeout to {0}: {1}",new Object[]{timeUnit.toMillis(time),ex});
        }
    }

    private void doExecuteCommandExpectVoid(String command, String... parameters) throws IOException {
        StringBuilder sb=new StringBuilder(command);
        if (parameters!=null){
            for (String parameter:parameters) {
                // Each parameter is escaped with Token.escapeString and preceded by one space. For
                // example, command "login" with one parameter becomes "login " followed by the
                // escaped password.
                sb.append(' ').append(Token.escapeString(parameter));
            }
        }
        String sending=sb.toString();
        //Parameters may hold passwords, so only the command name is logged
        LOG.log(Level.FINE,"Sending {0}",command);
        printWriter.println(sending);
    }

    /**
     * Does not read a reply: the socket is closed right after the line is written, and write
     * errors are dropped.
     */
    public void executeCommandExpectVoid(String command, String... parameters) {
        try {
            doExecuteCommandExpectVoid(command,parameters);
        } catch (IOException e) {
            //Ignore
        }
        finally {
            destroy();
        }
    }

    public String executeCommandExpectString(String command, String... parameters) {
        try {
            String result = doExecuteCommandExpectResponse(command, parameters);
            if (result == null) {
                return null;
            }
            // A reply of 12 characters or fewer, such as a bare prompt, counts as no value and
            // falls through to null. The prefix is cut by length without checking its text.
            if (result.length() > LEADER_LENGTH) {
                return result.substring(LEADER_LENGTH);
            }
        }
        catch (IOException ex){
            //Ignore
        }
        finally {
            destroy();
        }
        return null;
    }


    public JSONObject executeCommandExpectJSONObject(String command, String... parameters) {
        try {
            String result = doExecuteCommandExpectResponse(command, parameters);
            if (result == null) {
                return null;
            }
            if (result.length() > LEADER_LENGTH) {
                return new JSONObject(result.substring(LEADER_LENGTH));
            }
        }
        catch (IOException ex){
            //Ignore
        }
        finally {
            destroy();
        }
        return null;
    }

    public JSONArray executeCommandExpectJSONArray(String command, String... parameters) {
        try {
            String result = doExecuteCommandExpectResponse(command, parameters);
            if (result == null) {
                return null;
            }
            if (result.length() > LEADER_LENGTH) {
                return new JSONArray(result.substring(LEADER_LENGTH));
            }
        }
        catch (IOException ex){
            //Ignore
        }
        finally {
            destroy();
        }
        return null;
    }

    public boolean executeCommandExpectBoolean(String command, String... parameters) {
        try {
            String result = doExecuteCommandExpectResponse(command, parameters);
            if (result == null) {
                return false;
            }
            if (result.length() > LEADER_LENGTH) {
                // Boolean.parseBoolean gives true only for "true" in any letter case, so any other
                // reply text reads as false.
                return Boolean.parseBoolean(result.substring(LEADER_LENGTH));
            }
        }
        catch (IOException ex){
            //Ignore
        }
        finally {
            destroy();
        }
        return false;
    }

    public void destroy(){
        // Checks for null first, so it can run again after an earlier close. It resets all three
        // fields to null, so any further command needs a new connect.
        if (cliSocket!=null&& cliSocket.isConnected()){
            try {
                cliSocket.close();
            } catch (IOException e) {
                //Ignore
            }
        }
        cliSocket=null;
        inputStreamReader=null;
        printWriter=null;
    }
}
