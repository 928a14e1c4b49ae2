package com.galtenex.amutil.util.console;

/**
*  Class MaskingThread 用於擦除輸入密碼的終端，通過一個後台線程不斷地輸出'\b'.
*/
class MaskingThread extends Thread {
    /**
     * Volatile so the loop in run() sees a stopMasking() call made from the reading thread.
     */
    private volatile boolean masking = true;
    private char echochar = '*';

    /**
     * Begins masking until asked to stop.
     * @param prompt The prompting string to display to the user.
     */
    public MaskingThread(String prompt) {
        System.out.print(prompt);
    }

    /**
     * Repeatedly overwrites the last echoed character at maximum priority
     * until stopMasking() is called, then restores the original priority.
     */
    public void run() {
        int priority = Thread.currentThread().getPriority();
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        try {
            while(masking) {
                // Backspace then the echo character overwrites whatever the terminal last echoed
                // for a typed key.
                System.out.print("\b" + echochar);
                try {
                    Thread.sleep(1L);
                } catch(InterruptedException iex) {
                    // Restores the interrupt flag before leaving, so code that checks it still
                    // sees the interrupt.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        } finally {
            // Runs on the interrupted return too, so the thread's original priority always comes
            // back.
            Thread.currentThread().setPriority(priority);
        }
    }

    /**
     * Instructs the thread to stop masking by setting a volatile boolean false.
     */
    public void stopMasking() {
        this.masking = false;
    }
}
