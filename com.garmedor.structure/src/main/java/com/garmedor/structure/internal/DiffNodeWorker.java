/*
 * Runs a breadth-first scan-and-compare over a tree of diff nodes in a background Eclipse job.
 * Callers queue a node. The job takes nodes from the front of a shared deque, scans each one for
 * children, compares it and appends the children to the back, until the queue is empty or the
 * monitor is cancelled. createJob and the done listener share the job and jobDone fields under the
 * worker's monitor, and runLock keeps a replacement job out of jobRun until the old one has left
 * it. Static helpers find, cancel and join the jobs of every worker through JOB_FAMILY.
 */
package com.garmedor.structure.internal;

import com.garmedor.IStructElement;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.IStructDeltaModel;
import com.garmedor.internal.GarmeDorPlugin;
import com.garmedor.internal.resources.local.LocalFileFactory;
import com.garmedor.resources.IResource;
import com.garmedor.resources.TooManyResourcesException;
import com.garmedor.script.Role;
import com.garmedor.structure.IStructDeltaModelImpl;
import com.garmedor.structure.StructMsg;
import com.norvabex.io.IFile;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;

public class DiffNodeWorker
{
    private static final Logger LOG = LoggerFactory.getLogger(DiffNodeWorker.class);

    /** Family of all worker jobs, so {@link #cancelAll()} / {@link #hasRunningJobs()} see them. */
    public static final Object JOB_FAMILY = new Object();

    private static final long SHUTDOWN_JOIN_TIMEOUT_MS = 5000L;

    /** @return true if any compare job in this family is still running or waiting */
    public static boolean hasRunningJobs()
    {
        for (Job j : Job.getJobManager().find(JOB_FAMILY))
        {
            int state = j.getState();
            // SLEEPING jobs are not counted, so a job scheduled with a delay that has not started
            // waiting makes this return false.
            if (state == Job.RUNNING || state == Job.WAITING)
            {
                return true;
            }
        }
        return false;
    }

    /** Cancels any active/waiting compare jobs. */
    public static void cancelAll()
    {
        for (Job job : Job.getJobManager().find(JOB_FAMILY))
        {
            // Cancelling only sets the monitor flag; jobRun checks shouldStop before taking each
            // node, so the node in progress finishes first unless scan or compare stop on their
            // own.
            job.cancel();
        }
    }

    /**
     * Blocks until all jobs in {@link #JOB_FAMILY} finish or the shutdown join timeout elapses (5s).
     */
    public static void joinFamilyWithShutdownTimeout()
    {
        joinFamilyWithTimeout(SHUTDOWN_JOIN_TIMEOUT_MS);
    }

    /**
     * Blocks until all jobs in {@link #JOB_FAMILY} finish or {@code timeoutMillis} elapses.
     */
    public static void joinFamilyWithTimeout(long timeoutMillis)
    {
        // A timeout below 1 ms returns at once without joining.
        if (timeoutMillis < 1L)
        {
            return;
        }
        NullProgressMonitor pm = new NullProgressMonitor();
        // After timeoutMillis the timer thread cancels the join's monitor, which makes join throw
        // OperationCanceledException. Being a daemon, the thread does not hold up JVM exit.
        Thread timeoutThread = new Thread(() ->
        {
            try
            {
                Thread.sleep(timeoutMillis);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                return;
            }
            pm.setCanceled(true);
        }, "DiffNodeWorker-join-timeout");
        timeoutThread.setDaemon(true);
        timeoutThread.start();
        try
        {
            Job.getJobManager().join(JOB_FAMILY, pm);
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
        }
        catch (OperationCanceledException e)
        {
            // Expected when timeout fires via pm.setCanceled(true)
        }
        finally
        {
            // Stops the timer when join returned first; it then leaves through its
            // InterruptedException branch without cancelling anything.
            timeoutThread.interrupt();
        }
    }

    /**
     * Read once at class load, so later changes to the logger level do not switch the debug traces
     * on or off.
     */
    private static final boolean toLOG_DETAILS = LOG.isDebugEnabled();
    private static final boolean NODE_TO_SHORT_STRING = true;

    /**
     * Node currently being processed by jobRun. nodeRunnable reads it and pm instead of taking
     * parameters, and both are cleared when jobRun ends.
     */
    private IDiffNode node;

    private IProgressMonitor pm;

    /** Held while a job runs, so a replacement job waits until the old one has left jobRun. */
    private final Object runLock = new Object();

    /**
     * FIFO of nodes waiting to be processed. It and queueSet are only touched while holding the
     * queue's monitor.
     */
    private final Deque<IDiffNode> queue = new ArrayDeque<>();

    /** Same nodes as {@link #queue}; identity membership. */
    private final Set<IDiffNode> queueSet = Collections.newSetFromMap(new IdentityHashMap<>());

    protected final int getQueueSize()
    {
        synchronized (queue)
        {
            return queue.size();
        }
    }

    // Current job; cleared when it is cancelled or has finished.
    private Job job;
    private JobChangeAdapter jobListener;

    private boolean jobDone;

    public synchronized void cancel()
    {
        // The listener is removed before cancelling, so its done callback does not run for this
        // job: no jobDone hook call and no restart.
        if (job != null && jobListener != null)
        {
            job.removeJobChangeListener(jobListener);
            job.cancel();

            jobListener = null;
            job = null;
        }

        // Set even when no job exists. Afterwards queue starts a job only when createNewJob is
        // true (see createJob).
        jobDone = true;
    }

    public boolean isJobDone()
    {
        return jobDone;
    }

    /**
     * Hook for subclasses, called on the job thread before runLock is taken. jobRunEnding follows
     * after the lock is released, and jobDone is called from the done listener.
     */
    protected void jobAboutToRun(Job job)
    {

    }

    protected void jobRunEnding(IStatus result)
    {

    }

    protected void jobDone(IStatus result)
    {

    }

    /**
     * Checked before each node is dequeued and again to choose the final status. Subclasses can
     * override it to stop for other reasons.
     */
    protected boolean shouldStop(IProgressMonitor pm)
    {
        return pm.isCanceled();
    }

    /**
     * Looks at the REF element of the model's root, not of the node itself, so every node of one
     * model gives the same answer. It only chooses the label of the timing log.
     */
    private static boolean isSftpFolderCompareRoot(IDiffNode node)
    {
        if (node == null)
        {
            return false;
        }
        IDiffNode root = node.model().getRoot();
        IStructElement se = root.getElement(Role.REF);
        if (!(se instanceof IResource))
        {
            return false;
        }
        IFile f = ((IResource)se).file();
        if (f != null && "sftp".equals(f.scheme()))
        {
            return true;
        }
        return false;
    }

    protected IStatus jobRun(IProgressMonitor pm)
    {
        assert pm != null;
        this.pm = pm;
        long t0 = System.currentTimeMillis();
        // LocalFileFactory's list counters are begun here and ended in finally, which returns the
        // counts logged below, or null.
        LocalFileFactory.folderCompareListDebugBegin();
        boolean sawWork = false;
        boolean sftpCompare = false;
        IStructDeltaModelImpl bulkModel = null;
        try
        {
            // Assigns the node field that nodeRunnable reads. Children queued by earlier nodes are
            // picked up in this same loop, because queue does not start a second job while this
            // one is current.
            while (!shouldStop(pm) && (node = next()) != null)
            {
                if (!sawWork)
                {
                    sawWork = true;
                    sftpCompare = isSftpFolderCompareRoot(node);
                }
                // Bulk child-update mode is begun once per run, on the model of the first node
                // whose model is an IStructDeltaModelImpl, and is ended in finally even on
                // failure.
                if (bulkModel == null)
                {
                    IStructDeltaModel m = node.model();
                    if (m instanceof IStructDeltaModelImpl)
                    {
                        bulkModel = (IStructDeltaModelImpl)m;
                        bulkModel.beginBulkChildrenUpdate();
                    }
                }
                // Called directly, so an exception from scan or compare is not passed to
                // handleException; it ends the loop and reaches the catch below.
                nodeRunnable.run();
            }
            return shouldStop(pm) ? Status.CANCEL_STATUS : Status.OK_STATUS;
        }
        catch (Throwable e)
        {
            // Too many resources ends the run as cancelled, so the done listener does not start
            // another job for the nodes still queued.
            if (e instanceof TooManyResourcesException)
            {
                LOG.warn("Compare cancelled because of " + e);
                return Status.CANCEL_STATUS;
            }
            LOG.error("Compare failed", e);
            return new Status(IStatus.ERROR, GarmeDorPlugin.getPluginId(), 1, e.getMessage(), e);
        }
        finally
        {
            long[] listStats = LocalFileFactory.folderCompareListDebugEnd();
            if (listStats != null)
            {
                LOG.info("LOCAL entries processed: " + listStats[0]);
                LOG.info("SFTP entries processed: " + listStats[1]);
            }
            if (sawWork)
            {
                long dt = System.currentTimeMillis() - t0;
                if (sftpCompare)
                {
                    LOG.info("SFTP compare finished in " + dt + " ms");
                }
                else
                {
                    LOG.info("LOCAL compare finished in " + dt + " ms");
                }
            }
            if (bulkModel != null)
            {
                try
                {
                    // Guarded on its own, so a failure here still lets the fields below be
                    // cleared.
                    bulkModel.endBulkChildrenUpdate();
                }
                catch (Throwable t)
                {
                    LOG.error("endBulkChildrenUpdate failed", t);
                }
            }
            this.pm = null;
            node = null;
        }
    }

    private final ISafeRunnable nodeRunnable = new ISafeRunnable()
    {

        @Override
        public void handleException(Throwable ex)
        {
            LOG.error("nodeRunnable.run() error: ", ex);
        }

        @Override
        public void run() throws Exception
        {
            // Scans the current node for children, compares it, then appends each child to the
            // back of the queue, which gives breadth-first order.
            IDiffNode[] children = node.scan(pm);
            if (toLOG_DETAILS)
            {
                LOG.debug(toStr(node, children, new StringBuilder("Scan: ")).toString());
            }
            if (children.length > 0)
            {
                node.compare(pm);
                for (IDiffNode child : children)
                {
                    // forceFirst is false, so a child that is already queued keeps its place.
                    queue(child, false);
                }
            }
            else
            {
                node.compare(pm);
            }
        }
    };

    /**
     * Removes only the first element that is the same object, ignoring equals.
     */
    private static void removeIdentical(Collection<IDiffNode> nodes, IDiffNode node)
    {
        for (Iterator<IDiffNode> it = nodes.iterator(); it.hasNext();)
        {
            if (it.next() == node)
            {
                it.remove();
                return;
            }
        }
    }

    private IDiffNode next()
    {
        synchronized (queue)
        {
            // queueSet is kept in step, so a node that has been polled can be queued again.
            IDiffNode next = queue.pollFirst();
            if (next != null)
            {
                queueSet.remove(next);
            }
            return next;
        }
    }

    private void queue(IDiffNode node, boolean forceFirst)
    {
        queue(node, forceFirst, false);
    }

    public void queue(IDiffNode node, boolean forceFirst, boolean createNewJob)
    {
        if (node == null)
        {
            throw new IllegalArgumentException("node");
        }
        synchronized (queue)
        {
            // A node that is already queued is skipped when appending. With forceFirst it is taken
            // out and re-added at the front. Example: with queue [a, b, c], queue(c, true) gives
            // [c, a, b].
            if (!queueSet.add(node))
            {
                if (toLOG_DETAILS)
                {
                    LOG.debug(toStr(node, new StringBuilder("* Queue already added "
                        + (forceFirst ? "first" : "last") + ": ")).toString());
                }
                if (!forceFirst)
                {
                    return;
                }
                removeIdentical(queue, node);
            }
            if (toLOG_DETAILS)
            {
                LOG.debug(toStr(node, new StringBuilder("+ Queue add "
                    + (forceFirst ? "first" : "last") + ": ")).toString());
            }
            if (forceFirst)
            {
                queue.addFirst(node);
            }
            else
            {
                queue.addLast(node);
            }
        }
        // Called after the queue lock is released. It usually schedules nothing, because a job is
        // already current.
        startJob(createNewJob);
    }

    private void startJob(final boolean createNew)
    {
        // Scheduled without holding this worker's lock: the job manager may wait in schedule()
        // until the done() listener of the last job, which takes that lock, has been told.
        Job newJob = createJob(createNew);
        if (newJob != null)
        {
            newJob.schedule();
        }
    }

    /**
     * Returns null when the current job has not finished, or when the worker is done and createNew
     * is false; for example, after cancel() only a call with createNew true starts work again. A
     * fresh worker (job null, jobDone false) always gets a job.
     */
    private synchronized Job createJob(final boolean createNew)
    {
        if (job != null && !jobDone || jobDone && !createNew)
        {
            return null;
        }

        jobDone = false;

        job = new Job(StructMsg.DiffNodeWorker_comparingFolders)
        {
            @Override
            protected IStatus run(IProgressMonitor pm)
            {
                jobAboutToRun(this);
                IStatus result;
                // While a job replaced through cancel and createNew is still inside jobRun, this
                // job waits here, so two jobs never work the queue at once.
                synchronized (runLock)
                {
                    result = jobRun(pm);
                }
                jobRunEnding(result);
                return result;
            }

            @Override
            public boolean belongsTo(Object family)
            {
                // Family membership lets the static helpers find the jobs of every worker.
                return family == JOB_FAMILY || super.belongsTo(family);
            }

            @Override
            public boolean shouldSchedule()
            {
                // startJob schedules outside the lock: a job cancelled in between does not run.
                synchronized (DiffNodeWorker.this)
                {
                    return this == job;
                }
            }

        };
        // Marks the job as user-initiated for the job manager.
        job.setUser(true);

        jobListener = new JobChangeAdapter()
        {
            @Override
            public void done(IJobChangeEvent event)
            {
                synchronized (DiffNodeWorker.this)
                {
                    // Compare the jobs and clear the job field if the one that finished is the current.
                    if (event.getJob() == job)
                    {
                        job = null;
                        jobDone = true;
                    }
                }

                // The hook runs for every finished job, current or replaced, outside the worker
                // lock.
                jobDone(event.getResult());
                int severity = event.getResult().getSeverity();
                // A finish that was not cancelled, with nodes still queued, tries to start another
                // job. Because jobDone is now true, createJob creates one only if this job was
                // made with createNew true.
                if ((severity & IStatus.CANCEL) != IStatus.CANCEL && getQueueSize() > 0)
                {
                    startJob(createNew);
                }
            }
        };

        job.addJobChangeListener(jobListener);

        return job;
    }

    /**
     * Appends the name of the first non-null element among REF, ONE and TWO. It appends "<???>" if
     * all three are null and "<null>" for a null node; a null builder is replaced by a new one.
     */
    private static final StringBuilder toStr(IDiffNode node, StringBuilder b)
    {
        if (b == null)
        {
            b = new StringBuilder();
        }
        if (node == null)
        {
            b.append("<null>");
        }
        else
        {
            IStructElement element = node.getElement(Role.REF);
            if (element == null)
            {
                element = node.getElement(Role.ONE);
                if (element == null)
                {
                    element = node.getElement(Role.TWO);
                }
            }
            b.append(element != null ? element.getName() : "<???>");
        }
        return b;
    }

    private static final StringBuilder toStr(IDiffNode node, IDiffNode[] children, StringBuilder b)
    {
        b = toStr(node, b);
        if (children != null && children.length > 0)
        {
            // Example: node a with children b and c, after "Scan: ", gives "Scan: a', children=2:
            // [b, c]".
            b.append("', children=").append(children.length).append(": [");
            for (int i = 0; i < children.length; ++i)
            {
                IDiffNode child = children[i];
                toStr(child, b);
                if (i < children.length - 1)
                {
                    b.append(", ");
                }
            }
            b.append("]");
        }
        return b;
    }
}
