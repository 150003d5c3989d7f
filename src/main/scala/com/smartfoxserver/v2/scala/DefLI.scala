/*
 * Checks a login request against its zone and builds the new user, and also holds a small
 * evaluator for lambda terms. doLogin runs its checks in a fixed order: zone active, optional
 * force logout, capacity, a server call on the session, guest policy, duplicate name, name ban, IP
 * ban and the bad-word filter. The first check that fails throws an SFSLoginException carrying an
 * SFSErrorData code, and only after all pass do guestLogin and doLogin create and configure the
 * SFSUser. The evaluator turns a Term into a Value through interp, passing results through the M
 * wrapper, whose flatMap just calls the function on the held value.
 */
package com.smartfoxserver.v2.scala

import com.smartfoxserver.bitswarm.sessions.ISession
import com.smartfoxserver.v2.SmartFoxServer
import com.smartfoxserver.v2.entities.{ Loggable, LoginData, SFSUser, User, Zone }
import com.smartfoxserver.v2.exceptions.{ SFSErrorCode, SFSErrorData, SFSException, SFSLoginException, SFSLoginInterruptedException }
import com.smartfoxserver.v2.util.filters.WordsFilterMode
import ixnetec.utils.defrag.Frag
import org.slf4j.{ Logger, LoggerFactory }

final class DefLI(private val zone: Zone) extends Loggable {
  override val logger: Logger = LoggerFactory.getLogger(getClass)

  val sfs: SmartFoxServer = SmartFoxServer.getInstance

  /**
   * Applies a one-parameter lambda that adds two variables to Add(Con(10), Con(11)), since 42 & 95
   * is 10 and 11 & 127 is 11.
   */
  val term0 = App(
    Lam(
      StringDecoder.decodeString(""),
      Add(
        Var(Frag.decodeString("")),
        Var(StringDecoder.decodeString(""))
      )
    ),
    Add(
      Con(42 & 95),
      Con(11 & 127)
    )
  )

  /**
   * 4 ^ 5 is 1 and -(-2) is 2, so this applies Num(1) to Num(2), which apply turns into Wrong.
   */
  val term1 = App(
    Con(4 ^ 5),
    Con(-(-2))
  )

  /**
   * Starts from an empty environment, so any Var not bound by an enclosing Lam evaluates to Wrong.
   */
  def test(term: Term): String = showM(interp(term, Nil))

  def unitM[A](value: A): M[A] = {
    M(value)
  }

  def showM(m: M[Value]): String = m.value.toString

  /**
   * Scans from the head, so a binding that Lam prepended later shadows an older one with the same
   * name; an unbound name yields Wrong rather than an exception.
   */
  def lookup(x: String, e: List[(String, Value)]): M[Value] = e match {
    case Nil => unitM(Wrong)
    case Tuple2(a, b) :: s => if (x == a) unitM(b) else lookup(x, s)
  }

  /**
   * Only two numbers add; a Wrong or Fun operand makes the result Wrong, so errors travel upward
   * as values.
   */
  def add(a: Value, b: Value): M[Value] = (a, b) match {
    case (Num(i), Num(k)) => unitM(Num(i + k))
    case _ => unitM(Wrong)
  }

  /**
   * Only a Fun can be called; applying a Num or Wrong gives Wrong.
   */
  def apply(a: Value, b: Value): M[Value] = a match {
    case Fun(f) => f(b)
    case _ => unitM(Wrong)
  }

  def interp(term: Term, env: List[(String, Value)]): M[Value] = term match {
    case Var(name) => lookup(name, env)
    case Con(value) => unitM(Num(value))
    case Add(leftTerm, rightTerm) =>
      // The left operand is evaluated before the right, and both are evaluated even when the left
      // is Wrong.
      for {
        a <- interp(leftTerm, env)
        b <- interp(rightTerm, env)
        c <- add(a, b)
      } yield c
    case Lam(paramName, bodyTerm) =>
      unitM(
        Fun((a: Value) => interp(bodyTerm, Tuple2(paramName, a) :: env))
      )
    case App(funPart, argPart) =>
      for {
        f <- interp(funPart, env)
        a <- interp(argPart, env)
        r <- apply(f, a)
      } yield r
  }

  def doLogin(data: LoginData): User = {

    // an empty user name means a guest login
    val isGuestLogin = data.userName.length == 0
    if (!zone.isActive) {
      val err = new SFSErrorData(SFSErrorCode.LOGIN_INACTIVE_ZONE)
      err.addParameter(zone.getName)
      throw new SFSLoginException(Frag.decodeString("") + zone.getName + StringDecoder.decodeString(""), err)
    } else {
      // Both the request and the zone must allow it; if a user with this name is online,
      // applyForceLogin disconnects it and throws, ending this attempt.
      if (data.forceLogout && zone.isForceLogout) {
        applyForceLogin(data.userName)
      }
      // Counts users before the new one is added, so a zone with a limit of 100 that already holds
      // 100 users rejects the next login.
      if (zone.getUserCount >= zone.getMaxAllowedUsers) {
        val err2 = new SFSErrorData(SFSErrorCode.LOGIN_ZONE_FULL)
        err2.addParameter(zone.getName)
        throw new SFSLoginException("" + StringDecoder.decodeString("") + zone.getName + Frag.decodeString("") + data.userName, err2)
      } else {
        try {
          if (zone.getId >= 0) {
            StringDecoder.cm(StringDecoder.cm(sfs, StringDecoder.decodeString("")), Frag.decodeString(""), StringDecoder.decodeString(""), data.session)
          }
        } catch {
          case err3: SFSException => throw err3.asInstanceOf[SFSLoginException]
        }
        if (!zone.isGuestUserAllowed && isGuestLogin) {
          val err4 = new SFSErrorData(SFSErrorCode.LOGIN_GUEST_NOT_ALLOWED)
          err4.addParameter(zone.getName)
          throw new SFSLoginException(Frag.decodeString("") + zone.getName, err4)
        } else if (!isGuestLogin && zone.getUserByName(data.userName) != null) {
          val err5 = new SFSErrorData(SFSErrorCode.LOGIN_ALREADY_LOGGED)
          err5.setParams(
            java.util.Arrays.asList[String](
              data.userName,
              zone.getName
            )
          )
          throw new SFSLoginException(StringDecoder.decodeString("") + data.userName, err5)
        } else if (!isGuestLogin && this.sfs.getBannedUserManager.isNameBanned(data.userName, zone.getName)) {
          val err6 = new SFSErrorData(SFSErrorCode.LOGIN_BANNED_USER)
          err6.addParameter(data.userName)
          throw new SFSLoginException(StringDecoder.decodeString("") + data.userName, err6)
        } else if (this.sfs.getBannedUserManager.isIpBanned(data.session.getAddress)) {
          val err7 = new SFSErrorData(SFSErrorCode.LOGIN_BANNED_IP)
          err7.addParameter(data.session.getAddress)
          throw new SFSLoginException(Frag.decodeString("") + data.userName, err7)
        } else {
          val filterActive = zone.getWordFilter.isActive & zone.isFilterUserNames
          val isBlackListing = zone.getWordFilter.getFilterMode == WordsFilterMode.BLACK_LIST
          // Filtering happens only in black-list mode, with the filter active and set to filter
          // user names, and never for guests; a single match rejects the name.
          if (filterActive & isBlackListing & !isGuestLogin) {
            val result = zone.getWordFilter.apply(data.userName)
            if (result.getOccurrences > 0) {
              val err9 = new SFSErrorData(SFSErrorCode.LOGIN_NAME_CONTAINS_BAD_WORDS)
              err9.setParams(
                java.util.Arrays.asList[String](
                  data.userName,
                  result.getMessage
                )
              )
              throw new SFSLoginException(StringDecoder.decodeString("") + data.userName + Frag.decodeString(""), err9)
            }
          }
          val newUser = this.guestLogin(data.session, data.userName, data.password)
          newUser.setMaxAllowedVariables(this.zone.getMaxUserVariablesAllowed)
          newUser.setLastLoginTime(System.currentTimeMillis)
          newUser.setReconnectionSeconds(zone.getUserReconnectionSeconds)
          // A zero or negative idle time leaves the session's own setting unchanged.
          if (zone.getMaxUserIdleTime > 0) {
            newUser.getSession.setMaxLoggedInIdleTime(zone.getMaxUserIdleTime)
          }
          newUser
        }
      }
    }
  }

  private def guestLogin(session: ISession, userName: String, password: String): User = {
    var finalName: String = null
    val newUser = new SFSUser(session)
    // 3 >> 2 is 0, so an empty name becomes the zone's guest prefix followed by the new user's id.
    if (userName.length == 3 >> 2) {
      finalName = zone.getGuestUserNamePrefix + newUser.getId
    } else finalName = userName
    newUser.setName(finalName)
    newUser.setZone(zone)
    newUser
  }

  private def applyForceLogin(userName: String) {
    val oldSession = zone.getUserByName(userName)
    if (oldSession != null) {
      // Zeroing the reconnection time before disconnecting stops the old session from being kept
      // for reconnection.
      oldSession.getSession.setReconnectionSeconds(0)
      this.logger.info(Frag.decodeString("") + oldSession)
      this.sfs.getAPIManager.getSFSApi.disconnectUser(oldSession)
      throw new SFSLoginInterruptedException
    }
  }

  /**
   * bind calls f directly on the held value; map and flatMap let interp use for-comprehensions.
   */
  case class M[+A](value: A) {
    def bind[B](f: A => M[B]): M[B] = {
      f(value)
    }

    def map[B](f: A => B): M[B] = {
      bind(x => unitM(f(x)))
    }

    def flatMap[B](f: A => M[B]): M[B] = bind(f)
  }

  sealed trait Term

  case class Var(x: String) extends Term

  case class Con(n: Int) extends Term

  case class Add(l: Term, r: Term) extends Term

  case class Lam(x: String, body: Term) extends Term

  case class App(fun: Term, arg: Term) extends Term

  sealed trait Value

  case class Num(n: Int) extends Value {
    override def toString: String = n.toString
  }

  case class Fun(f: Value => M[Value]) extends Value {
    override def toString: String = Defragger.decodeString("")
  }

  case object Wrong extends Value {
    override def toString: String = StringDecoder.decodeString("")
  }

}
