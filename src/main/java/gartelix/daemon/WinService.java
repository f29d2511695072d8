/*
 * Launches a service class named on the command line for a Windows service wrapper, or ends the
 * JVM. The first argument picks the command and the second names the class. For start and run
 * alike, extra arguments cause the class's static main to be called with them; otherwise a new
 * instance is cast to Runnable and run. Any failure prints a usage text and exits with status 1.
 */
package gartelix.daemon;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * 执行main方法和run方法均可输出Start类型日志
 */
public class WinService
{
    public static void main(String[] args)
    {
        try{
            // With fewer than two arguments this throws ArrayIndexOutOfBoundsException, which the
            // catch turns into the usage message.
            String cmd = args[0];
            String mcName = args[1];

            if("start".equals(cmd))
            {
                Class mainClass = Class.forName(mcName);
                // The path is chosen by argument count, not by command: "start com.x.App a b"
                // calls main([a, b]), while "start com.x.App" calls run().
                if(args.length > 2)
                {
                    Method mainMethod = mainClass.getMethod("main", String[].class);
                    String[] mainArgs = Arrays.copyOfRange(args, 2, args.length);
                    System.out.printf("%1$tF %1$tT\tStart %2$s.main(%3$s)\n", System.currentTimeMillis(), mcName, Arrays.toString(mainArgs));
                    // The array is wrapped in Object[] so invoke passes it as the single String[]
                    // parameter instead of spreading it as varargs.
                    mainMethod.invoke(null, new Object[]{mainArgs});
                }
                else
                {
                    // This needs an accessible no-argument constructor; a class that is not
                    // Runnable fails with ClassCastException, which ends in the usage exit.
                    task = (Runnable)mainClass.newInstance();    // 要求服务类实现Runnable接口
                    System.out.printf("%1$tF %1$tT\tStart %2$s.run()\n", System.currentTimeMillis(), mcName);
                    task.run();
                }
            }
            else if("run".equals(cmd))
            {
                Class mainClass = Class.forName(mcName);
                // Same as the start branch.
                if(args.length > 2)
                {
                    Method mainMethod = mainClass.getMethod("main", String[].class);
                    String[] mainArgs = Arrays.copyOfRange(args, 2, args.length);
                    System.out.printf("%1$tF %1$tT\tStart %2$s.main(%3$s)\n", System.currentTimeMillis(), mcName, Arrays.toString(mainArgs));
                    mainMethod.invoke(null, new Object[]{mainArgs});
                }
                else
                {
                    task = (Runnable)mainClass.newInstance();    // 要求服务类实现Runnable接口
                    System.out.printf("%1$tF %1$tT\tStart %2$s.run()\n", System.currentTimeMillis(), mcName);
                    task.run();
                }
            }
            else if("stop".equals(cmd))
            {
                // The class name is only printed; the class is never loaded here.
                System.out.printf("%1$tF %1$tT\tStop %2$s\n", System.currentTimeMillis(), mcName);
                // 直接终结java进程
                System.exit(0);
            }
            else
            {
                throw new IllegalArgumentException("暂不支持此参数："+cmd);
            }
        }catch(Exception e)
        {
            // An exception thrown inside the invoked main arrives wrapped in
            // InvocationTargetException.
            e.printStackTrace(System.err);
            System.err.printf("Usage: %s <start|run|stop> <main_class> [main_class_args]\n", WinService.class.getName() );
            System.err.printf("\tstart 运行main方法启动\n");
            System.err.printf("\trun 运行Runnable.run方法启动，要求main_class实现Runnable接口\n");
            System.err.printf("\tstop 运行System.exit(0)终止jvm\n");
            System.exit(1);
        }
    }

    /**
     * Set only on the run() path and left null when main is used.
     */
    static Runnable task;
}
