/*
 * Hands the command line of a later launch to an instance that is already running, over a loopback
 * socket. launchServer builds the server: its constructor binds a free loopback port and publishes
 * it in a port file, then launchServer starts the daemon thread. A later launch calls
 * sendArgsToServer, which reads that file, connects, writes its arguments as one serialized
 * String[] and exits the process. run accepts clients one at a time and reads the array through a
 * stream that resolves only String classes. handleClientArgs turns the first argument into a
 * navigation action in the current window, and shutdown closes the socket, ending run, and deletes
 * the port file.
 */
package app.view;

import app.colorize.JavaJump;
import app.colorize.SchematicTool;
import editor.caret.CaretController;
import app.text.core.Branch;
import app.text.core.LayoutNode;
import app.text.core.TailLink;
import app.text.rule.ChainNode;
import app.tree.CacheItem;
import app.tree.ClassInfo;
import app.tree.MarkedTree;
import app.tree.SyntaxNode;
import app.tree.lookup.Finder;
import naja.io.FileUtil;
import naja.table.CharString;
import naja.table.XString;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.InvalidClassException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 *  Listens to the versions of command line arguments sent by juliet clients (IOW, after the app has already launched and another
 *  instance tries to launch) via sockets.
 */
public class ArgShifter extends Thread {

         private String portFile;
         /**
          * Bound in the constructor to a system-chosen loopback port; closing it is what lets the
          * run loop end.
          */
         private ServerSocket serverSocket;
         /**
          * Set only after the socket is bound and the port file is fully written, so launchServer
          * can use it to drop a server whose setup failed.
          */
         private boolean running;

         public boolean isRunning() {
          return running;
         }
         

         // Listen whether someone connects, and execute client command if so.

         public void run() {
           boolean shouldExit = false;

           // A client that fails for any reason (a timeout, a rejected class or a read error) is
           // dropped and the next client is served. The loop ends once the server socket has been
           // closed.
           while (!shouldExit) {
                Socket client = null;
                boolean wasSuccess = true;

                try {
                   client = serverSocket.accept();
                   // The one-second timeout covers the ObjectInputStream constructor below, which
                   // blocks until it reads the stream header. A client that connects but never
                   // writes is dropped after a second instead of stalling every later client;
                   // readAndHandle clears the timeout afterwards.
                   client.setSoTimeout(1000);
                        ObjectInputStream istream = new ObjectInputStream(new DataInputStream(client.getInputStream())) {
                          protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                            String name = desc.getName();
                            // Only String[] and String may be deserialized. Anything else fails
                            // with InvalidClassException, which drops the client like any other
                            // failure.
                            if (!name.equals(String[].class.getName()) && !name.equals(String.class.getName())) {
                              throw new InvalidClassException(name, "unexpected class in client arguments");
                            }
                            return super.resolveClass(desc);
                          }
                        };
                        wasSuccess = readAndHandle(client, istream);
                    } catch (Exception e) {
                      wasSuccess = false;
                  if (AppFiles.debug) {
                    System.out.println(":( 23 exception in JulietServer's run ...");
                    e.printStackTrace();
                  }
                } finally {
                    if (client != null) {
                     try {
                       client.close();
                     } catch (Exception e) {
                       if (AppFiles.debug) {
                         System.out.println(":( 111 exception in JulietServer's run ...");
                         e.printStackTrace();
                       }
                     }
                     client = null;
                    }
                }
                // After shutdown closes the socket, accept throws, wasSuccess turns false and
                // isClosed is true, so the loop stops. A failed client while the socket is still
                // open leaves shouldExit false and serving goes on.
                shouldExit = !wasSuccess && serverSocket.isClosed();
            }

    if (AppFiles.debug) {
     System.out.println("JulietServer, aborting ... ABORTING! ...");
    }

         }

         /**
          * Dispatches on the first argument, ignoring case. -findEntity raises the current window
          * and opens its address line. -typeInfo looks up the class named by the second argument,
          * and -contextInfo resolves a file path, line and column to a page. Only the last two set
          * arg, and any other command does nothing.
          */
         private final static void handleClientArgs(String[] args) {
           if (AppFiles.debug) {
             System.out.println("handleClient: args");
             for (int i=0; i<args.length; i++) {
               System.out.println( new StringBuffer().append(i).append(": ").append(args[i]).toString());
             }
           }
           if (args == null || args.length == 0) return;

           // No command runs without this tree, not even -findEntity, which doesn't use it.
           MarkedTree treeRef = Launcher.getListener();
           if (treeRef == null) return;
           String word = args[0];
           if (word == null) return;
           PageNode arg = null;

           if (word.equalsIgnoreCase("-findEntity")) {
             BrowserWindow window = BrowserWindow.getCurrentWindow();
             if (window != null) {
               window.setTopWindow(true);
               window.openAddressLine();
             }
             return;
           }

           BrowserWindow window = BrowserWindow.getCurrentWindow();

                if (word.equalsIgnoreCase("-typeInfo")) {
                    if (args.length >= 2) {
                       String qns = args[1];
                       if (qns != null) {
                         // An unknown name leaves arg null, so nothing is shown.
                         ClassInfo declId = treeRef.findNodeMark(XString.intern(qns));
                          if (declId != null) {
                            arg = PageNode.newClassNode(declId);
                       }
                    }
                 }
                } else if (word.equalsIgnoreCase("-contextInfo")) {
                  if (AppFiles.debug) { System.out.println("in server, contextInfo "); }
                  // With fewer than path, line and column after the command, the command is
                  // ignored.
                  if (args.length >=  4) {
                    String dirPath = args[1];
                    String line = args[2];
                    String col = args[3];
                    if (FileUtil.isFile(dirPath)) {
                      if (AppFiles.debug) {
                        System.out.println( new StringBuffer("well, at least file seems to exist in a dir: ") .append(dirPath).toString());
                      }
                      CacheItem cui = Finder.find(Launcher.getListener(), new File(dirPath));
                      if (AppFiles.debug) {
                        System.out.println( new StringBuffer("ok, returned this cui: ") .append(cui).toString());
                      }
                      if (cui != null) {
                        // Line and column default to 1, and a parse failure keeps whatever was
                        // parsed before it. For "12" and "x", ln is 12 and column stays 1; for "x"
                        // and "5", both stay 1 because the line parse throws first.
                        int ln=1, column=1;
                        try { 
                         if (line != null) ln = Integer.parseInt(line);  
                         if (col != null) column = Integer.parseInt(col);
                        } catch (NumberFormatException ignored)  { }
                        if (AppFiles.debug) {
                          System.out.println(  new StringBuffer("ln: ").append(ln).append(", col: ").append(column).toString() );
                        }

                       // The margin comes from the current window, or is 4 when none is open; the
                       // snapshot is the branch that findNodeAt walks by line.
                       SyntaxNode.Anchor found =   JavaJump.createSnapshot(cui, false, window==null ? 4 : window.margin);

                        // null when the file has fewer than ln lines or ln is below 1.
                        LayoutNode locus = StatusHelper.findNodeAt(ln, found);
                        if (locus != null) {
                               // dump the text of the found line
                               System.out.println("[--");
                               // Prints the found line to standard output even without debug. A
                               // nested Branch is entered at its first row, and a TailLink jumps
                               // to its page before stepping on. The walk stops at the first
                               // ChainNode, which ends the line.
                               LayoutNode node = locus;
                               while (true) {
                                 if (node instanceof Branch) node = ((Branch)node).resetRow();
                                 CharString text = node.getText();
                                 if (text == null) System.out.println(node);
                                 else System.out.println(text.toString());
                                 if (node instanceof ChainNode) {
                                   System.out.println("--]");
                                   break;
                                 } else if (node instanceof TailLink) node = ((TailLink)node).getPage();

                                 node=node.nextNode(); 
                               }
                        }

                        if (AppFiles.debug) {
                          System.out.println(  new StringBuffer("fol: ").append(locus).toString() );
                        }

                        // The column arrives 1-based and is passed 0-based, so column 1 asks for
                        // offset 0.
                        LayoutNode bb = CaretController.findTextBlockAt(locus, column-1);
                        if (AppFiles.debug) {
                          System.out.println(  new StringBuffer("bb with atom: ").append(bb).append(", dns: ").append(bb==null ? null : bb.getText()).toString() );
                        }

                        arg = SchematicTool.resolveFromState(found, bb, treeRef);
                      }
                    }

             }

           }

           if ((arg != null) &&  (window != null)) {
              window.setTopWindow(true);
              window.goTo(arg);
           }


         }


         /**
         * Close all resources and kill the loop that handles clients 
         */

         void shutdown() {
             // Closing the socket makes the blocking accept in run throw, which ends the loop. The
             // port file is then deleted so later launches find no server to contact.
             try {
               serverSocket.close();
             } catch (IOException e) {
               if (AppFiles.debug) {
                 e.printStackTrace();
               }
             }
             File f = new File(portFile);
             f.delete();
        }


         /**
          * Clears the timeout set in run, since the header is already read and readObject may now
          * wait for the client. Any exception goes back to run, which counts it as a failed
          * client.
          */
         private boolean readAndHandle(Socket commSocket, ObjectInputStream client) throws Exception {
            commSocket.setSoTimeout(0);

                // the stream only resolves String[] and String
            String[] args = (String[])client.readObject();

                System.out.println( new StringBuffer("in server, just received from client: ").append(args));

                if (args != null) {
                 for (int i = 0; i < args.length; i++) {
                   System.out.println( new StringBuffer().append(i).append(": ").append(args[i]));
                 }
                }
           handleClientArgs(args);

            return true;
        }

         /**
          * The port file must hold "b" on its first line and the port on its second. On a missing
          * or malformed file, or a failed connection, the method returns normally; otherwise the
          * process exits.
          */
         public static void sendArgsToServer(String[] aaargs, int startIndex) {

          String pfName = AppFiles.portPath();
          if (pfName != null) {
            File f = new File(pfName);
            if (f.exists()) {
             try {

               BufferedReader portFileFD = new BufferedReader(new FileReader(pfName));
               if (!(portFileFD.readLine().equals("b")))
                 throw new Exception("Wrong port file format");
               int portNumber = Integer.parseInt(portFileFD.readLine());
               portFileFD.close();
               String[] argsSubset = null;
               // With three arguments and startIndex 1, subsetLen is 2 and the last two are sent.
               // With startIndex 3 or more, argsSubset stays null.
               if (aaargs != null && startIndex < aaargs.length) {
                 int subsetLen = aaargs.length - startIndex;
                 argsSubset = new String[subsetLen];
                 for (int i = 0; i < subsetLen; i++)
                     argsSubset[i] = aaargs[startIndex+i];
               }

               Socket client = new Socket(InetAddress.getByName("127.0.0.1"),portNumber);
               ObjectOutputStream outStream = new ObjectOutputStream( new DataOutputStream( client.getOutputStream()) );
               // When nothing is left to send, the connection is opened but nothing is written,
               // and the process still exits below.
               if (argsSubset != null)  {
                if (AppFiles.debug) { 
                  System.out.println("in client, writing argstowrite: ");
                  for (int i = 0; i < argsSubset.length; i++) {
                    System.out.println(  new StringBuffer().append(i).append(": ").append(argsSubset[i]).toString());
                  }
                }
                outStream.writeObject(argsSubset);
                outStream.close();
               }
               // Reached only after a connection succeeded, so only a launch that found a
               // listening server ends here.
               System.exit(0);

                } catch (Exception e) {
                  if (AppFiles.debug) {
                    System.out.println("Problem while connecting to juliet server: ");
                    System.out.println("this probably means it crashed or what have you. ");
                    e.printStackTrace();
                  }
                }
            }
          }
         } 


        /**
         * Returns null when AppFiles gives no port path or the constructor failed, and otherwise
         * returns the started thread.
         */
        public static ArgShifter launchServer() {
         ArgShifter server = null;
          String pfName = AppFiles.portPath();
         if (pfName != null) {
             server = new ArgShifter(pfName);
             if (AppFiles.debug) {
              System.out.println( new StringBuffer().append("server is: ").append(server).append(", isOK(): ").append(server.isRunning()).toString() );
             }
             if (!(server.isRunning())) server = null;
         }
       if (server != null) server.start();
      return server;
        }

        ArgShifter(String portFile) {
         super(new StringBuffer().append("juliet server daemon [").append(portFile).append("]").toString());
         // As a daemon, the thread blocked in accept never keeps the JVM alive.
         setDaemon(true);

            this.portFile = portFile;

            try {
                // only reachable on the loopback interface
                serverSocket = new ServerSocket(0, 2, InetAddress.getByName("127.0.0.1"));

                // Port 0 made the system choose a free port, and reading it back is the only way
                // to learn which one to publish.
                int port = serverSocket.getLocalPort();
                File f = new File(portFile);
                // A stale port file is replaced. If createNewFile still fails, the
                // RuntimeException is not an IOException, so it leaves the constructor instead of
                // being caught below.
                if (f.exists() && f.isFile()) {
                 f.delete();
                }
                boolean created = f.createNewFile();
                if (!created) throw new RuntimeException("can't create port file");
                f.deleteOnExit();
                FileWriter writer = new FileWriter(portFile);
                // Writes exactly the two lines that sendArgsToServer checks for.
                writer.write("b\n");
                writer.write(String.valueOf(port));
                writer.write("\n");
                writer.close();
                if (AppFiles.debug) {
                  System.out.println( new StringBuffer("JulietServer started on port: ").append(port).toString());
                }
                running = true;
            } catch (IOException e) {
              if (AppFiles.debug) {
                System.out.println(":( failed to launch JulietServer ...");
                e.printStackTrace();
              }
                 return;
            }

        }

}
