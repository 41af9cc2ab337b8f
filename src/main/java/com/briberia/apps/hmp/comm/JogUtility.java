package com.briberia.apps.hmp.comm;

import java.util.Stack;

import org.apache.log4j.Logger;

/**
 * Class to implement a service to perform jogs on the card.  The jog utility will always jog to 
 * the frame that it has most recently been asked to go to via jog().   It also has a waiting 
 * jogAndWait() that only returns once the jog command has been executed on the card
 */
public class JogUtility {

	private static final Logger log = Logger.getLogger(JogUtility.class);

	private Card card;

	private static JogUtility instance;

	private Stack<Long> jogStack = new Stack<Long>();

	private Thread stackProcessor;

	private JogUtility() {
		super();
	}
	
	/**
	 * Each call starts a new daemon processor. The previous one is interrupted only when a card
	 * was already set.
	 */
	public void setCard(Card card){
		// If a card was already defined, kill the thread if it's running
		if((this.card != null) && (stackProcessor != null) && (stackProcessor.isAlive())){
			stackProcessor.interrupt();
		}
		
		this.card = card;

		// Creates and starts the thread
		stackProcessor = new Thread(new JogStackProcessor(), "JogStackProcessor");
		stackProcessor.setDaemon(true);
		stackProcessor.start();
	}

	public  static synchronized JogUtility getInstance(){
		if(instance == null){
			instance = new JogUtility();
		}

		return instance;
	}

	/**
	 * Executes a jog operation to absolute frame
	 * 
	 * @param frame frame to jog to
	 */
	public void jog(long frame){
		// Only the newest pushed frame is acted on; older ones are dropped when the processor
		// wakes.
		synchronized (jogStack) {
			jogStack.push(frame);
			jogStack.notifyAll();
		}
	}

	/**
	 * Drops pending frames only; a jog already sent to the card still completes.
	 */
	public void cancelJog(){
		synchronized (jogStack){
			log.debug("cancelJog - JOG have been canceled, clearing the jog stack");
			jogStack.clear();
		}
	}

	/**
	 * Executes a jog operation and waits for it to be executed by the card
	 * 
	 * @param frame frame to jog to
	 */
	public void jogAndWait(long frame){
		// Skips the stack and runs on the caller's thread. setCard must have been called first, or
		// card is null here.
		card.commandJogAbsoluteAndWait(frame);
	}

	private class JogStackProcessor implements Runnable{

		public void run() {
			try {
				// In any other status, pending frames stay queued and the status is polled again
				// every 2 s.
				while(true){
					// Process the stack only while the playback status is 3 or 1,
					// otherwise check again later
					if((card.getPlaybackStatus() == DensiteManager.CLIP_CUED)
							|| (card.getPlaybackStatus() == DensiteManager.CLIP_PAUSED)){
						long jogFrame = 0;
						
						synchronized (jogStack) {

							if(jogStack.isEmpty()){
								try{
									log.debug("JogStackProcessor.run - Queue is empty WAIT");
									jogStack.wait();
									log.debug("JogStackProcessor.run - RESUME from wait, item have been pushed");
								}catch(InterruptedException e){
									// The thread has been asked to stop
									throw e;
								}catch(Exception e){
									log.error("JogStackProcessor.run - Exception while waiting for jogStack", e);
								}
							}else{
								log.debug("JogStackProcessor.run - Queue is not empty unqueuing new value");
							}

							if(jogStack.isEmpty()){
								// Nothing left to process (cleared or spurious wakeup), check again
								continue;
							}
							// pop returns the most recent push, so earlier requests are discarded
							// below.
							jogFrame = jogStack.pop();
							// Clear the queue...we only care about the last one before processing!
							jogStack.clear();
						}

						// Now it's outside the synchronized() block so we can still add some other stack values
						// while it's working

						log.debug("JogStackProcessor.run - sending command with " + jogFrame);
						// send the command
						card.commandJogAbsoluteAndWait(jogFrame);
						log.debug("JogStackProcessor.run - jog executed");
					}else{
						Thread.sleep(2000);
					}
				}
			}catch(InterruptedException e){
				// Interrupted when a new card is set
				log.info("JogStackProcessor.run - Interrupted",e);
			}
		}
	}
}
