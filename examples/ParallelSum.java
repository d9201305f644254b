/*
 * Sums i*i for every i below one million in a named parallel loop on a four-thread pool, prints
 * the sum beside the closed form, then runs a job that computes a Fibonacci number, waits for it,
 * prints it and shuts the runtime down. Each thread's running sum lives in the one-element array
 * from threadInit and is added into the shared AtomicLong in threadEnd.
 */
import com.oracle.rts.Configuration;
import com.oracle.rts.ForEachLong;
import com.oracle.rts.Job;
import com.oracle.rts.RTS;
import com.oracle.rts.Tags;
import java.util.concurrent.atomic.AtomicLong;

/** Sums squares in a named parallel loop with per-thread partial sums, then runs a job. */
public class ParallelSum {
    public static void main(String[] args) throws InterruptedException {
        Configuration.setPThreadPoolSize(4);
        long n = 1_000_000;
        AtomicLong total = new AtomicLong();
        Tags.loopName("squares").foreach(new ForEachLong(n) {
            @Override
            public Object threadInit() {
                // A one-element array is a mutable box, so doSegment can add into the thread's
                // partial sum in place and threadEnd can read it.
                return new long[1];
            }

            @Override
            public void doSegment(long start, long end, Object partial) {
                for (long i = start; i < end; i++)
                    ((long[]) partial)[0] += i * i;
            }

            @Override
            public void threadEnd(Object partial) {
                total.addAndGet(((long[]) partial)[0]);
            }
        });
        // The closed form (n-1)n(2n-1)/6 sums i*i for i below n: with n = 3 it gives 2*3*5/6 = 5 =
        // 0+1+4, and with n = 10^6 the product is near 2e18, still below Long.MAX_VALUE.
        System.out.println("sum of i*i for i < " + n + ": " + total + " (closed form " + (n - 1) * n * (2 * n - 1) / 6 + ")");

        long[] fibonacci = new long[1];
        Job job = new Job() {
            public void run() {
                long a = 0, b = 1;
                for (int i = 0; i < 90; i++) {
                    long next = a + b;
                    a = b;
                    b = next;
                }
                // After k turns a holds the k-th Fibonacci number (0, 1, 1, 2, ...), so 90 turns
                // leave fibonacci(90), which still fits in a long.
                fibonacci[0] = a;
            }
        };
        // waitForJob blocks until the job ends, so fibonacci[0] is written before the next line
        // reads it.
        job.setJobName("fibonacci").submit().waitForJob();
        System.out.println("job " + job.getCurrentState() + ": fibonacci(90) = " + fibonacci[0]);
        RTS.shutdown();
    }
}
