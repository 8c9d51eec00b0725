package cn.com.ixvodor.extapi.imp;

import cn.com.ixvodor.extapi.universal.WwCommon;

import java.util.concurrent.Semaphore;

/**
 * 同步打印回调: keeps the result and releases the semaphore syncPrint waits on.
 */
public final class SyncPrintLabelCallbackClass implements IPrintLabelCallback
{
    private final Semaphore semaphore;
    private volatile WwCommon.PrintResult printResult = WwCommon.PrintResult.unknowError;

    public SyncPrintLabelCallbackClass(Semaphore semaphore)
    {
        this.semaphore = semaphore;
    }

    @Override
    public void OnPrintSuccessEvent()
    {
        printResult = WwCommon.PrintResult.printSuccess;
        semaphore.release();
    }

    @Override
    public void OnPrintErrorEvent(WwCommon.PrintResult printResult)
    {
        this.printResult = printResult;
        semaphore.release();
    }

    public WwCommon.PrintResult getPrintResult()
    {
        return printResult;
    }
}
