/*
 * Drives a command under test through given, when and expect steps and turns each mismatch into a
 * ScalaTest failure. A fixture's given builds a CommandGiven, whose when yields a CommandChecker
 * holding the command, the prior events and the input. The checker computes its results lazily in
 * a fixed chain: fire the given events, build and force the precondition object, run prod for the
 * event and output, fire the raised events, then evaluate postconditions. Each expectation forces
 * only the part of that chain it needs and returns the checker for chaining. Later calls reuse
 * cached results, except the expectPreFailInCode variants, which call prod again.
 */
package com.veltetro.smile.test

import com.veltetro.smile.domain.command._
import com.veltetro.smile.stream._
import org.scalatest.exceptions.TestFailedException

import scala.collection.mutable

trait CommandGiven {
  /**
   * Abstract type members let each concrete given fix the command types and the checker type that
   * its when returns.
   */
  type ActualCommandTypes <: CommandTypes
  type ActualCommandChecker <: CommandChecker[ActualCommandTypes]

  /**
   * Each entry wraps a by-name expression, so the expression is evaluated anew every time the
   * entry is called, not once at registration.
   */
  protected val generalPrintList: mutable.ListBuffer[() => Any] = mutable.ListBuffer()

  /**
   * Returns the same given, so several registrations can be chained before when.
   */
  def printAfterEach(f: => Any): this.type = {
    generalPrintList += (() => f)

    this
  }

  def when(input: ActualCommandTypes#Input): ActualCommandChecker
}

class CommandChecker[T <: CommandTypes](
                                         proc: Command[T],
                                         givenEvents: List[Event],
                                         input: T#Input,
                                         generalPrintList: List[() => Any]
                                       ) {
  /**
   * Handed to the firing of the given events as a callback. For the event it receives, it prints
   * one line per registered thunk, pairing the event with the thunk's current value.
   */
  private def printAfterEachOnes(event: Event): Unit = {
    generalPrintList foreach (f => System.out.println(event + " => " + f()))
  }

  /**
   * This first firing passes 0 as its second argument. Its result becomes the second argument of
   * the raised-event firing in eventHandled.
   */
  private lazy val eventsFired = FixtureHelper.fireEvents(givenEvents, 0, Some(printAfterEachOnes _))

  private lazy val (gotDomainLogicRef, gotPre) = {
    // Read only for its side effect, so the given events are fired before the domain logic
    // reference and the precondition object are created.
    eventsFired // ensure
    val domainLogicRef = proc.createDomainLogicRef
    val pre            = proc.createPre(input, domainLogicRef)

    pre.forceCompute()

    domainLogicRef -> pre
  }

  /**
   * Keys of the precondition map; every expect method treats an empty set as all preconditions
   * passing.
   */
  private lazy val requireMissingSet = gotPre.require.keySet

  private lazy val (gotEvent, gotOutput) = {
    // prod runs only when no precondition failed. Otherwise any step needing the event or output
    // fails with the failed names.
    if (requireMissingSet.nonEmpty) throw new TestFailedException("\n\n 'pre condition(s)' failed : " + requireMissingSet.mkString("(", ",", ")") + "\n", getStacktraceDepth)
    else {
      // A CommandRequireException from prod becomes a test failure naming its map's keys. Any
      // other exception is rethrown unchanged by get.
      scala.util.Try {
        proc.prod(gotPre, gotDomainLogicRef)
      }
        .recover {
          case ex: CommandRequireException =>
            throw new TestFailedException("\n\n 'pre condition(s)' failed in CODE : " + ex.map.keySet.mkString("(", ",", ")") + "\n", getStacktraceDepth)
        }
        .get
    }
  }

  /**
   * Postconditions get a fresh domain logic reference, created after the raised events were fired,
   * plus the earlier precondition object, output and event.
   */
  private lazy val verifyErrorSet = {
    runEventHandlers()

    val domainLogicRef = proc.createDomainLogicRef
    val post           = proc.createPost(domainLogicRef, gotPre, gotOutput, gotEvent)

    post.require.keySet.toList.sorted.toSet
  }

  /**
   * Forcing this also forces gotEvent, so prod runs here if it has not run yet.
   */
  private lazy val eventHandled = FixtureHelper.fireEvents(gotEvent.extractedEventList, eventsFired, None)

  def runEventHandlers(): this.type = {
    eventHandled

    this
  }

  def expectEventRaised(event: T#EventRaised): this.type = {
    runEventHandlers()

    // Pairs expected and actual events by position, and zip stops at the shorter list. For
    // example, two expected events against three actual ones compares only the first two.
    event.eventList.zip(gotEvent.eventList).foreach(event => {
      val expectedEvent = event._1
      val actualEvent   = event._2

      if (expectedEvent != actualEvent) throw new TestFailedException("\n\nexpected : " + expectedEvent + "\n\n" + "actual   : " + actualEvent + "\n", getStacktraceDepth)
    })

    this
  }

  def expectOutput(expectedOutput: T#Output): this.type = {
    runEventHandlers()

    if (expectedOutput != gotOutput) throw new TestFailedException("\n\nexpected : " + expectedOutput + "\n\n" + "actual   : " + gotOutput + "\n", getStacktraceDepth)

    this
  }

  def expectPreFail(expectedReq: String, expectedReqSet: String*): this.type = {
    val expectedSet = (expectedReq :: expectedReqSet.toList).sorted.toSet

    // Passes when every expected name failed, even if others failed too. With failures (a,b),
    // expecting (a) passes and expecting (a,c) fails.
    if (!(expectedSet subsetOf requireMissingSet)) throw new TestFailedException("\n\n" + "expected 'pre condition(s)' failed : " + expectedSet.mkString("(", ",", ")") + "\n\n" + "actual 'pre condition(s)' failed  : " + requireMissingSet.mkString("(", ",", ")") + "\n", getStacktraceDepth)

    this
  }

  def expectPreFailOnly(expectedReq: String, expectedReqSet: String*): this.type = {
    val expectedSet = (expectedReq :: expectedReqSet.toList).sorted.toSet

    // Requires an exact match, so expecting (a) fails when the failures are (a,b).
    if (expectedSet != requireMissingSet) throw new TestFailedException("\n\n" + "expected 'pre condition(s)' failure ONLY : " + expectedSet.mkString("(", ",", ")") + "\n\n" + "actual 'pre condition(s)' failed  : " + requireMissingSet.mkString("(", ",", ")") + "\n", getStacktraceDepth)

    this
  }

  def expectPreFailInCode: Unit = {
    // Only failures raised inside prod count here, so a failure already in the precondition object
    // fails the test.
    if (requireMissingSet.size > 0) throw new TestFailedException("\n\n 'pre condition(s)' failed : " + requireMissingSet.mkString("(", ",", ")") + "\n", getStacktraceDepth)
    else {
      try {
        // Calls prod again instead of reading gotOutput, so its exception reaches this catch.
        proc.prod(gotPre, gotDomainLogicRef)

        // The catch below matches only CommandRequireException, so this failure propagates.
        throw new TestFailedException("\n\nexpected SOME 'pre condition(s)' failure in CODE " + " : \n\n" + "actual no 'pre condition' failure in CODE" + "\n", getStacktraceDepth) // fail intentionally as no exception is hit
      } catch {
        case _: CommandRequireException =>
        // good
      }
    }
  }

  def expectPreFailInCode(expectedReq: String, expectedReqSet: String*): Unit = {
    if (requireMissingSet.size > 0) throw new TestFailedException("\n\n 'pre condition(s)' failed : " + requireMissingSet.mkString("(", ",", ")") + "\n", getStacktraceDepth)
    else {
      val expectedSet = (expectedReq :: expectedReqSet.toList).sorted.toSet

      try {
        proc.prod(gotPre, gotDomainLogicRef)

        throw new TestFailedException("\n\nexpected 'pre condition(s)' failure in CODE " + " : " + expectedSet.mkString("(", ",", ")") + "\n\n" + "actual no 'pre condition' failure in CODE" + "\n", getStacktraceDepth) // fail intentionally as no exception is hit
      } catch {
        case ex: CommandRequireException =>
          val failedSet = ex.map.keySet

          // The same subset rule as expectPreFail, applied to the keys carried by the exception.
          if (!(expectedSet subsetOf failedSet)) throw new TestFailedException("\n\n" + "expected 'pre condition(s)' failed in Code : " + expectedSet.mkString("(", ",", ")") + "\n\n" + "actual 'pre condition(s)' failed  : " + failedSet.mkString("(", ",", ")") + "\n", getStacktraceDepth)
      }
    }
  }

  def expectPreFail: Unit = {
    // Passes on any failed precondition, whichever it is.
    if (requireMissingSet.isEmpty) throw new TestFailedException("\n\n" + "expected 'pre condition(s)' : Some condition(s) would fail" + "\n\n" + "actual 'pre condition(s)'   : All passed" + "\n", getStacktraceDepth)
  }

  def expectPrePass: this.type = {
    if (requireMissingSet.nonEmpty) throw new TestFailedException("\n\nexpected ALL 'pre conditions' to PASS\n\n" + "actual 'pre condition(s)' failed   : " + requireMissingSet.mkString("(", ",", ")") + "\n", getStacktraceDepth)

    this
  }

  def expectPostPass: this.type = {
    // Forcing verifyErrorSet fires the raised events and therefore runs prod first, so a
    // precondition failure surfaces as that earlier failure.
    if (verifyErrorSet.nonEmpty) throw new TestFailedException("\n\nexpected All 'post conditions' to PASS" + "\n\n" + "actual 'post condition(s)' failed   : " + verifyErrorSet.mkString("(", ",", ")") + "\n", getStacktraceDepth)

    this
  }

  def expectEventRaisedMatch(tag: String)(f: T#EventRaised => Boolean): this.type = {
    runEventHandlers()

    val passed = f(gotEvent)
    if (!passed) throw new TestFailedException("\n\nevent match failed : " + tag + "\n\nactual event:" + gotEvent, getStacktraceDepth)

    this
  }

  def expectSpecificEventRaisedMatch[X <: T#EventRaised](tag: String)(f: X => Boolean): this.type = {
    runEventHandlers()

    // X is erased, so this cast is unchecked here. A wrong X surfaces only when f uses the event,
    // as a ClassCastException.
    val passed = f(gotEvent.asInstanceOf[X])
    if (!passed) throw new TestFailedException("\n\nevent match failed : " + tag + "\n\nactual event:" + gotEvent, getStacktraceDepth)

    this
  }

  def expectOutputMatch(tag: String)(f: T#Output => Boolean): this.type = {
    runEventHandlers()

    val passed = f(gotOutput)
    if (!passed) throw new TestFailedException("\n\noutput match failed : " + tag + "\n\nactual output:" + gotOutput, getStacktraceDepth)

    this
  }

  /**
   * Forces prod but not the raised-event handlers, unlike the expect methods.
   */
  def run(): this.type = {
    gotEvent
    gotOutput

    this
  }

  def printOutput: this.type = {
    this.run()

    System.out.println("output :" + gotOutput)

    this
  }

  def retrieveOutput: T#Output = {
    this.run()

    gotOutput
  }

  def printEventRaised: this.type = {
    this.run()

    // Calls the class's own println rather than Predef's, so run is invoked again before printing.
    println(gotEvent.eventList.map(_.toString).mkString("\n"))

    this
  }

  /**
   * Shadows Predef.println inside this class. The by-name argument is evaluated only after run, so
   * it can read computed results.
   */
  def println(f: => Any): this.type = {
    run()
    val result = f

    System.out.println(result)

    this
  }

  /**
   * Counts the frames after this one up to the first outside com.veltetro and scala, so the
   * failure points at the test line. It is -1 if no such frame exists.
   */
  private def getStacktraceDepth: Int =
    new Throwable().getStackTrace.toList.tail.indexWhere(s => !(s.getClassName.startsWith("com.veltetro") || s.getClassName.startsWith("scala")))
}

/**
 * given starts a test from the events that precede the command.
 */
trait CommandFixture {
  type GivenType <: CommandGiven

  def given(events: Event*): GivenType
}
